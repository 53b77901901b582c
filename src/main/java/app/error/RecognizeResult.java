package app.error;

/**
 * The recognition result that accompanies a failed request in NetworkListener.onError.
 */
public class RecognizeResult {
}
