/*
 * Declares an empty final class with no fields or methods.
 */
package de.ralnevex.downloader;

public final class Engine$$ExternalSyntheticBackport0 {
}
