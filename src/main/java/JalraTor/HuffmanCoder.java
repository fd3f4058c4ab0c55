package JalraTor;

import java.io.ByteArrayOutputStream;

/**
 * Encodes and decodes with the HPACK Huffman code of CodeTable (RFC 7541, Appendix B): symbol i,
 * 0..255 for the bytes and 256 for EOS, is written as its code, most significant bit first.
 */
class HuffmanCoder {

	private static final int EOS = 256;

	/**
	 * A binary tree of the codes: children[node * 2 + bit] is the next node, or -(symbol + 1) where
	 * a code ends, or 0 where no code goes.
	 */
	private static final int[] children = buildTree();

	private static int[] buildTree() {
		int[] tree = new int[CodeTable.size() * 2 * 2];
		int nodes = 1;
		for (int symbol = 0; symbol < CodeTable.size(); symbol++) {
			int node = 0;
			for (int bit = CodeTable.lengthOf(symbol) - 1; bit > 0; bit--) {
				int slot = node * 2 + ((CodeTable.codeOf(symbol) >>> bit) & 1);
				if (tree[slot] == 0) {
					tree[slot] = nodes++;
				}
				node = tree[slot];
			}
			tree[node * 2 + (CodeTable.codeOf(symbol) & 1)] = -(symbol + 1);
		}
		return tree;
	}

	/**
	 * Encodes the UTF-8 bytes of text; the last byte is padded with the high bits of EOS (all 1s).
	 */
	public static byte[] encode(String text) {
		byte[] bytes = ByteUtil.toBytes(text);
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
		long current = 0;
		int bits = 0;
		for (int i = 0; i < bytes.length; i++) {
			int symbol = bytes[i] & 0xFF;
			current = (current << CodeTable.lengthOf(symbol)) | CodeTable.codeOf(symbol);
			bits += CodeTable.lengthOf(symbol);
			while (bits >= 8) {
				bits -= 8;
				out.write((int) (current >> bits));
			}
		}
		if (bits > 0) {
			out.write((int) ((current << (8 - bits)) | (0xFF >>> bits)));
		}
		return out.toByteArray();
	}

	/**
	 * Decodes a Huffman-coded string. Padding longer than 7 bits, padding that is not all 1s, and an
	 * EOS symbol inside the data are compression errors.
	 */
	public static String decode(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		int node = 0;
		int pendingBits = 0;
		boolean pendingOnes = true;
		for (int i = 0; i < data.length; i++) {
			for (int bit = 7; bit >= 0; bit--) {
				int b = (data[i] >> bit) & 1;
				int next = children[node * 2 + b];
				pendingBits++;
				pendingOnes &= b == 1;
				if (next < 0) {
					int symbol = -next - 1;
					if (symbol == EOS) {
						throw new ProtocolException(1, "COMPRESSION_ERROR: EOS inside a Huffman-coded string");
					}
					out.write(symbol);
					node = 0;
					pendingBits = 0;
					pendingOnes = true;
				} else if (next == 0) {
					throw new ProtocolException(1, "COMPRESSION_ERROR: Invalid Huffman code");
				} else {
					node = next;
				}
			}
		}
		if (pendingBits > 7 || !pendingOnes) {
			throw new ProtocolException(1, "COMPRESSION_ERROR: Invalid Huffman padding");
		}
		return ByteUtil.fromBytes(out.toByteArray());
	}
}
