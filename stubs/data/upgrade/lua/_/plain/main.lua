-- Stand-in parser script set (the vendor scripts are not available): entrance.
-- main(url) asks each site in turn; getFinalResult() gives the text of the last main call.
local final = ""

function main(url)
  final = err("0105", "unsupported page: " .. url)
  for _, site in ipairs(sites) do
    local r = site(url)
    if r ~= nil then final = r break end
  end
  return final
end

function getFinalResult() return final end
