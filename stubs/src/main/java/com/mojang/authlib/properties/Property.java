// Stand-in for authlib's profile property (for example the signed skin textures).
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
