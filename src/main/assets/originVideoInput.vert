#version 300 es
// Copies the decoder's frame: a quad with the surface texture's transform.
layout(location = 0) in vec3 position;
layout(location = 1) in vec2 texturePosition;
uniform mat4 uMVPMatrix;
uniform mat4 uSTMatrix;
out vec2 texCoord;
void main() {
    texCoord = (uSTMatrix * vec4(texturePosition, 0.0, 1.0)).xy;
    gl_Position = uMVPMatrix * vec4(position, 1.0);
}
