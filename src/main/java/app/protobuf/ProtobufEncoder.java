/*
 * Entry point that encodes a ProtoMessage into a byte stream using the registered encoders.
 */
package app.protobuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.encoders.EncodingException;

import builtin.BuiltInEncoder;
import config.EncoderConfig;
import encoders.ObjectEncoder;
import encoders.ValueEncoder;
import messages.ProtoMessage;

public final class ProtobufEncoder
{
	public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
	public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
	public final ObjectEncoder<Object> fallbackEncoder;

	public ProtobufEncoder(HashMap objectEncoders, HashMap valueEncoders, BuiltInEncoder fallbackEncoder)
	{
		this.objectEncoders = objectEncoders;
		this.valueEncoders = valueEncoders;
		this.fallbackEncoder = fallbackEncoder;
	}

	public final void encode(ProtoMessage message, ByteArrayOutputStream byteArrayOutputStream) throws IOException
	{
		// Creates a fresh data encoder on each call, writing straight into the caller's stream.
		ProtobufDataEncoder protobufDataEncoder = new ProtobufDataEncoder(byteArrayOutputStream, this.objectEncoders, this.valueEncoders, this.fallbackEncoder);
		// Only an encoder registered under ProtoMessage.class itself is used. Without one, an
		// EncodingException is thrown before anything is written.
		ObjectEncoder objectEncoder = this.objectEncoders.get(ProtoMessage.class);
		if (objectEncoder == null)
		{
			throw new EncodingException("No encoder for " + ProtoMessage.class);
		}
		objectEncoder.encode(message, protobufDataEncoder);
	}

	/** Encoder configuration for {@link ProtobufEncoder}. */
	public static final class Builder implements EncoderConfig<Builder>
	{
		/**
		 * Static BuiltInEncoder built with 2, separate from the data encoder's fallback built with
		 * 1.
		 */
		public static final BuiltInEncoder encoder = new BuiltInEncoder(2);
	}
}
