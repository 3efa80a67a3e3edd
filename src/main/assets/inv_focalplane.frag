#version 300 es
precision mediump float;
// Reads the frame through the correction mesh (flag 1: the built-in distortion data is used).
uniform sampler2D image_builtin_focalplane;
uniform int built_in_distortion_flag;
in vec2 texCoord;
out vec4 fragColor;
void main() {
    fragColor = texture(image_builtin_focalplane, texCoord);
}
