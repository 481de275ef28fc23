/*
 * Declares an empty final class with no members in the launcher package.
 */
package org.evlavex.port.launcher;

public final class Renderers$$ExternalSyntheticBackport0 {}
