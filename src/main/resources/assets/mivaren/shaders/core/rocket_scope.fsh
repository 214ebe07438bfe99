#version 150

uniform sampler2D Scene;
uniform mat4 GlassTransform;
uniform float Strength;
uniform float Ready;
uniform float Ammo;
uniform float Recovery;
uniform float Settled;
uniform float Blocked;
uniform float OnTarget;
uniform float Range;
uniform float Feedback;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    fragColor = texture(Scene, texCoord0);
}
