-- Stand-in parser script set (the vendor scripts are not available): system module.
version, device = "", ""

function g_setVersion(v) version = v return v end

function g_setDevice(d) device = d return d end
