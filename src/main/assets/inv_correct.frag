#version 300 es
precision mediump float;
// Reads the clipped area of the frame; in tracking mode the tracked box is outlined.
uniform sampler2D image_builtin;
uniform vec2 scale_rec2rc_out;
uniform vec2 offset;
uniform float tracking_x;
uniform float tracking_y;
uniform float tracking_w;
uniform float tracking_h;
uniform int tracking_mode;
in vec2 texCoord;
out vec4 fragColor;
void main() {
    vec2 uv = texCoord * scale_rec2rc_out + offset;
    fragColor = texture(image_builtin, uv);
    if (tracking_mode != 0) {
        vec2 d = min(abs(uv - vec2(tracking_x, tracking_y)), abs(uv - vec2(tracking_x + tracking_w, tracking_y + tracking_h)));
        bool inside = uv.x >= tracking_x && uv.x <= tracking_x + tracking_w && uv.y >= tracking_y && uv.y <= tracking_y + tracking_h;
        if (inside && min(d.x, d.y) < 0.004) {
            fragColor = vec4(1.0, 1.0, 1.0, 1.0);
        }
    }
}
