/*
 * Declares a public class in the torrent package with no fields or methods.
 */
package butter.droid.base.torrent;

public class StreamInfo {
}
