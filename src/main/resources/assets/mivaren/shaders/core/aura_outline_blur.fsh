#version 150

uniform sampler2D InputSampler;
uniform vec2 Step;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
