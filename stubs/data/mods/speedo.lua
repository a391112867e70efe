-- Speedometer: draws the vehicle speed in the corner
local speed = 0
function onFrame(v) speed = v.speed end
