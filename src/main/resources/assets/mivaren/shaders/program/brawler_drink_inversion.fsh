#version 150

uniform sampler2D DiffuseSampler;
uniform float Strength;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(DiffuseSampler, texCoord);
}
