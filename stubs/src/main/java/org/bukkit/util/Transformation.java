// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** How a display entity is moved, turned and scaled. */
public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {}
