/*
 * Converts single samples and whole buffers between signed 16-bit PCM and µ-law bytes; the array
 * methods loop the single-sample ones over byte pairs.
 */
package com.video.h264;

// G.711 µ-law, 8 kHz mono: the camera's audio and the talk audio. PCM is 16-bit little-endian,
// as AudioTrack and AudioRecord take it in bytes.
public class G711 {
	private static final int BIAS = 0x84;

	public static byte encode(int sample) {
		int sign = sample < 0 ? 0x80 : 0;
		// Clipping at 32635 keeps magnitude plus bias within 15 bits. Example: 1000 becomes 1132,
		// whose top set bit 0x400 gives exponent 3 and mantissa (1132 >> 6) & 0x0f = 1, so the
		// byte is ~0x31 = 0xCE, which decode turns back into 988.
		sample = Math.min(Math.abs(sample), 32635) + BIAS;
		int exponent = 7;
		while (exponent > 0 && (sample & 0x4000 >> (7 - exponent)) == 0)
			exponent--;
		return (byte) ~(sign | exponent << 4 | sample >> (exponent + 3) & 0x0f);
	}

	public static int decode(byte ulaw) {
		int u = ~ulaw & 0xff;
		int sample = ((u & 0x0f) << 3 | BIAS) << (u >> 4 & 7);
		return (u & 0x80) != 0 ? BIAS - sample : sample - BIAS;
	}

	public static byte[] encode(byte[] pcm, int length) {
		byte[] ulaw = new byte[length / 2];
		// The low byte is masked and the high byte sign-extended, giving a signed sample; with an
		// odd length the last byte is ignored.
		for (int i = 0; i < ulaw.length; i++)
			ulaw[i] = encode(pcm[2 * i] & 0xff | pcm[2 * i + 1] << 8);
		return ulaw;
	}

	public static byte[] decode(byte[] ulaw, int offset, int length) {
		byte[] pcm = new byte[length * 2];
		for (int i = 0; i < length; i++) {
			int sample = decode(ulaw[offset + i]);
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		return pcm;
	}
}
