/*
 * Output stream that throws the bytes away and only counts them, which lets the encoder measure
 * the length of a nested message.
 */
package app.protobuf;

import java.io.OutputStream;

/** Counts the number of bytes written. */
public final class CountingOutputStream extends OutputStream
{
	public long count = 0;

	@Override
	public void write(int b)
	{
		count++;
	}

	@Override
	public void write(byte[] b)
	{
		count += b.length;
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		// The last test catches int overflow of off + len.
		if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0))
		{
			throw new IndexOutOfBoundsException();
		}
		count += len;
	}
}
