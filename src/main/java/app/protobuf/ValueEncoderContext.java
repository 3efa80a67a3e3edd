/*
 * Adapter that a ValueEncoder writes through. The data encoder sets the field and skipDefault
 * before each use, and the context forwards exactly one value back to it.
 */
package app.protobuf;

import java.io.IOException;

import com.google.firebase.encoders.EncodingException;

import encoders.FieldDescriptor;
import encoders.ValueContext;

public final class ValueEncoderContext implements ValueContext
{
	public final ProtobufDataEncoder encoder;
	/**
	 * Set on the first add. Any second add before the next reset throws EncodingException.
	 */
	public boolean alreadyEncoded = false;
	public FieldDescriptor fieldDescriptor;
	public boolean skipDefault = false;

	public ValueEncoderContext(ProtobufDataEncoder protobufDataEncoder)
	{
		encoder = protobufDataEncoder;
	}

	@Override
	public final ValueContext add(String string) throws IOException
	{
		if (!this.alreadyEncoded)
		{
			this.alreadyEncoded = true;
			// Strings go through encodeValue, so they are written length-delimited and an empty
			// one is skipped when skipDefault is set.
			this.encoder.encodeValue(this.fieldDescriptor, string, this.skipDefault);
			return this;
		}
		throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
	}

	@Override
	public final ValueContext add(boolean value) throws IOException
	{
		if (!this.alreadyEncoded)
		{
			this.alreadyEncoded = true;
			this.encoder.writeIntField(this.fieldDescriptor, value ? 1 : 0, this.skipDefault);
			return this;
		}
		throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
	}
}
