#version 300 es
// Mesh pass: each vertex carries its position and, in its colour, the texture position to read.
layout(location = 0) in vec3 position;
layout(location = 1) in vec4 color;
uniform mat4 mc;
uniform mat4 rot_virtual;
uniform float orientation;
uniform float shiftx;
uniform float shifty;
out vec2 texCoord;
void main() {
    texCoord = color.rg;
    float a = radians(orientation);
    vec2 p = mat2(cos(a), sin(a), -sin(a), cos(a)) * position.xy;
    gl_Position = rot_virtual * mc * vec4(p.x + shiftx, p.y + shifty, position.z, 1.0);
}
