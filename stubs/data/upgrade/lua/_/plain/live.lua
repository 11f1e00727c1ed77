-- Stand-in parser script set (the vendor scripts are not available): live site module.
-- A page <host>/mtv/<name>?id=<code> plays <host>/live/<code>/index.m3u8; without an id it is not found.
sites[#sites + 1] = function(url)
  local host, query = string.match(url, "^(https?://[^/]+)/mtv/[^?]*%?(.*)$")
  if host == nil then return nil end
  local id = string.match("&" .. query, "&id=([%w_%-]+)")
  if id == nil then return err("0404", "no channel id#page_status:404") end
  return result_json("SD", host .. "/live/" .. id .. "/index.m3u8")
end
