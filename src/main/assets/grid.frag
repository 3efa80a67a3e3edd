#version 300 es
precision mediump float;
// Shows the stabilised image on screen: the front half from image, the back half from image2.
uniform sampler2D image;
uniform sampler2D image2;
in vec2 texCoord;
out vec4 fragColor;
void main() {
    fragColor = gl_FrontFacing ? texture(image, texCoord) : texture(image2, texCoord);
}
