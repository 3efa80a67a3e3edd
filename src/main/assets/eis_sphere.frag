#version 300 es
precision mediump float;
// Stabilised sphere pass: pass 0 (fisheye_inv 0) fills attachment 0, pass 1 attachment 1.
uniform sampler2D image;
uniform int sphere_stabilization;
uniform int fisheye_inv;
in vec2 texCoord;
layout(location = 0) out vec4 front;
layout(location = 1) out vec4 back;
void main() {
    vec4 c = texture(image, texCoord);
    front = c;
    back = c;
}
