#version 150

uniform sampler2D SceneDepth;
uniform mat4 WorldView;
uniform mat4 WorldProjection;
uniform vec2 TargetSize;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = vertexColor;
}
