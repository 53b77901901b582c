/*
 * Converts 16-bit PCM samples into a little-endian byte array, two bytes per sample, returning an
 * empty array for null or empty input.
 */
package app.audio.convert;

public class PcmConverter
{

    public static byte[] toBytes(short[] pcm)
    {
        if ((pcm == null) || (pcm.length == 0))
        {
            return new byte[0];
        }
        byte[] bs = new byte[pcm.length * 2];
        for (int i = 0, j = 0; i < pcm.length; i++, j += 2)
        {
            // Low byte first: sample 0x1234 becomes bytes 0x34, 0x12.
            bs[j] = (byte) (pcm[i] & 0xFF);
            bs[j + 1] = (byte) ((pcm[i] >> 8) & 0xFF);
        }
        return bs;
    }
}
