// Stand-in for the LevelPlay ad SDK: empty configuration.
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
