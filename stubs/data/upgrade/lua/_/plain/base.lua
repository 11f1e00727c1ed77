-- Stand-in parser script set (the vendor scripts are not available): base module.
-- Site modules add a function to sites; it gives the result text for a page it knows, else nil.
sites = {}

function err(no, msg) return "err#errno:" .. no .. "#errmsg:" .. msg end

function result_json(def, url) return '{"' .. def .. '":["' .. url .. '"]}' end
