#version 150

uniform sampler2D DiffuseSampler;
uniform float CenterX;
uniform float CenterY;
uniform float Radius;
uniform float Strength;
uniform float CoreStrength;
uniform float ShapeX;
uniform float ShapeY;
uniform float Phase;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(DiffuseSampler, texCoord);
}
