#version 150

uniform sampler2D MaskSampler;
uniform sampler2D GlowSampler;
uniform vec2 EdgeStep;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
