#version 150

uniform sampler2D DiffuseSampler;
uniform float TopX;
uniform float TopY;
uniform float BottomX;
uniform float BottomY;
uniform float Width;
uniform float Strength;
uniform float Phase;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(DiffuseSampler, texCoord);
}
