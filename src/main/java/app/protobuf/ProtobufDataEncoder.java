/*
 * Implements the encoder context that writes protobuf wire format to out. Each value written
 * starts with a tag, which is the field number shifted left by three and ORed with the wire type,
 * followed by the payload. Values are dispatched by runtime type to varint, fixed 32/64-bit,
 * length-delimited or nested encodings. Other classes go to registered object encoders, then value
 * encoders, then enum handling, then the fallback encoder. Nested messages are encoded twice,
 * first into a CountingOutputStream to learn their length and then for real, so out is swapped for
 * the duration of the first pass.
 */
package app.protobuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.proto.ProtoEnum;
import com.google.firebase.encoders.proto.Protobuf;

import builtin.BuiltInEncoder;
import encoders.FieldDescriptor;
import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;
import encoders.ValueEncoder;

/** Writes bytes of data using protobuf encoding. */
public final class ProtobufDataEncoder implements ObjectEncoderContext
{
	public static final Charset UTF8 = Charset.forName("UTF-8");
	public static final BuiltInEncoder fallbackEncoder = new BuiltInEncoder(1);
	/**
	 * Descriptors for field numbers 1 and 2, named key and value.
	 */
	public static final FieldDescriptor keyDescriptor;
	public static final FieldDescriptor valueDescriptor;

	static
	{
		ProtobufConfig keyConfig = new ProtobufConfig(1);
		HashMap<Class<? extends Annotation>, Annotation> keyAnnotations = new HashMap<>();
		keyAnnotations.put(Protobuf.class, keyConfig);
		keyDescriptor = new FieldDescriptor("key", Collections.unmodifiableMap(new HashMap<>(keyAnnotations)));
		ProtobufConfig valueConfig = new ProtobufConfig(2);
		HashMap<Class<? extends Annotation>, Annotation> valueAnnotations = new HashMap<>();
		valueAnnotations.put(Protobuf.class, valueConfig);
		valueDescriptor = new FieldDescriptor("value", Collections.unmodifiableMap(new HashMap<>(valueAnnotations)));
	}

	public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
	public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
	public final ObjectEncoder<Object> fallbackObjectEncoder;
	public final ValueEncoderContext contextHolder = new ValueEncoderContext(this);
	public OutputStream out;

	public ProtobufDataEncoder(ByteArrayOutputStream outputStream, Map<Class<?>, ObjectEncoder<?>> objectEncoders, Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackObjectEncoder)
	{
		out = outputStream;
		this.objectEncoders = objectEncoders;
		this.valueEncoders = valueEncoders;
		this.fallbackObjectEncoder = fallbackObjectEncoder;
	}

	/**
	 * Throws EncodingException when the field has no Protobuf annotation. An annotation that is
	 * not a ProtobufConfig fails the cast.
	 */
	public static int getFieldNumber(FieldDescriptor field)
	{
		Protobuf protobuf = (Protobuf) field.annotations.get(Protobuf.class);
		if (protobuf != null)
		{
			return ((ProtobufConfig) protobuf).tag;
		}
		throw new EncodingException("Field has no @Protobuf config");
	}

	@Override
	public final ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException
	{
		writeIntField(field, value, true);
		return this;
	}

	/**
	 * Unlike the int overload, a long goes through encodeValue and is written as a 64-bit varint.
	 */
	@Override
	public final ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException
	{
		encodeValue(field, Long.valueOf(value), true);
		return this;
	}

	/** Writes the object length-delimited; the length is measured with a first, counting pass. */
	public final void encodeNested(ObjectEncoder objectEncoder, FieldDescriptor field, Object object, boolean skipDefault) throws IOException
	{
		long length;
		try (CountingOutputStream countingOutputStream = new CountingOutputStream())
		{
			OutputStream previousOut = out;
			out = countingOutputStream;
			// out is restored in finally, so an exception during the counting pass still leaves
			// the real stream in place.
			try
			{
				objectEncoder.encode(object, this);
			} finally
			{
				out = previousOut;
			}
			length = countingOutputStream.count;
		}
		// An empty nested message is skipped when skipDefault is set. The object encoder must
		// write the same bytes on both passes, or the length prefix will not match.
		if (!skipDefault || length != 0)
		{
			writeVarint32((getFieldNumber(field) << 3) | 2);
			writeVarint64(length);
			objectEncoder.encode(object, this);
		}
	}

	public final ProtobufDataEncoder encodeValue(FieldDescriptor field, Object value, boolean skipDefault) throws IOException
	{
		int intValue;
		// A null value writes nothing.
		if (value != null)
		{
			if (value instanceof CharSequence)
			{
				CharSequence charSequence = (CharSequence) value;
				// Empty strings count as default. The length prefix is the UTF-8 byte count, so
				// 'é' is one char but two bytes.
				if (!skipDefault || charSequence.length() != 0)
				{
					writeVarint32((getFieldNumber(field) << 3) | 2);
					byte[] bytes = charSequence.toString().getBytes(UTF8);
					writeVarint32(bytes.length);
					this.out.write(bytes);
				}
			} else if (value instanceof Collection)
			{
				// Elements are written as a repeated field with skipDefault false, so zero or
				// empty elements still appear.
				for (Object element : (Collection) value)
				{
					encodeValue(field, element, false);
				}
			} else if (value instanceof Map)
			{
				for (Map.Entry entry : (Set<Map.Entry>) ((Map) value).entrySet())
				{
					// Each entry becomes a nested message under the same field number.
					encodeNested(fallbackEncoder, field, entry, false);
				}
			} else if (value instanceof Double)
			{
				double doubleValue = ((Double) value).doubleValue();
				// Since -0.0 != 0 is false in Java, negative zero is skipped like zero, while NaN
				// is written. Wire type 1 is fixed 64-bit, written as eight little-endian bytes.
				if (!skipDefault || doubleValue != 0)
				{
					writeVarint32((getFieldNumber(field) << 3) | 1);
					this.out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(doubleValue).array());
				}
			} else if (value instanceof Float)
			{
				float floatValue = ((Float) value).floatValue();
				if (!skipDefault || floatValue != 0)
				{
					// Wire type 5 is fixed 32-bit, written as four little-endian bytes.
					writeVarint32((getFieldNumber(field) << 3) | 5);
					this.out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floatValue).array());
				}
			} else if (value instanceof Number)
			{
				// Every remaining Number, such as Integer or Long, is written as wire type 0 with
				// a 64-bit varint.
				long longValue = ((Number) value).longValue();
				if (!skipDefault || longValue != 0)
				{
					Protobuf protobuf = (Protobuf) field.annotations.get(Protobuf.class);
					if (protobuf != null)
					{
						writeVarint32(((ProtobufConfig) protobuf).tag << 3);
						writeVarint64(longValue);
					} else
					{
						throw new EncodingException("Field has no @Protobuf config");
					}
				}
			} else if (value instanceof Boolean)
			{
				if (((Boolean) value).booleanValue())
				{
					intValue = 1;
				} else
				{
					intValue = 0;
				}
				writeIntField(field, intValue, skipDefault);
			} else if (value instanceof byte[])
			{
				byte[] byteArray = (byte[]) value;
				if (!skipDefault || byteArray.length != 0)
				{
					writeVarint32((getFieldNumber(field) << 3) | 2);
					writeVarint32(byteArray.length);
					this.out.write(byteArray);
				}
			} else
			{
				// Encoders are looked up by the exact runtime class, so a subclass does not match
				// its parent's entry.
				ObjectEncoder objectEncoder = this.objectEncoders.get(value.getClass());
				if (objectEncoder != null)
				{
					encodeNested(objectEncoder, field, value, skipDefault);
				} else
				{
					ValueEncoder valueEncoder = this.valueEncoders.get(value.getClass());
					if (valueEncoder != null)
					{
						// The one shared context is reset before each use, so its alreadyEncoded
						// flag allows a single value per call.
						ValueEncoderContext valueEncoderContext = this.contextHolder;
						valueEncoderContext.alreadyEncoded = false;
						valueEncoderContext.fieldDescriptor = field;
						valueEncoderContext.skipDefault = skipDefault;
						valueEncoder.encode(value, valueEncoderContext);
					} else if (value instanceof ProtoEnum)
					{
						// Enums always skip a zero number or ordinal, whatever skipDefault was
						// passed in.
						writeIntField(field, ((ProtoEnum) value).getNumber(), true);
					} else if (value instanceof Enum)
					{
						writeIntField(field, ((Enum) value).ordinal(), true);
					} else
					{
						encodeNested(this.fallbackObjectEncoder, field, value, skipDefault);
					}
				}
			}
		}
		return this;
	}

	@Override
	public final ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException
	{
		writeIntField(field, value ? 1 : 0, true);
		return this;
	}

	@Override
	public final ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException
	{
		encodeValue(field, value, true);
		return this;
	}

	public final void writeVarint32(int value) throws IOException
	{
		// Seven bits go in each byte, with the high bit set on all but the last: 300 is written as
		// 172 then 2. The unsigned shift makes a negative int end after five bytes.
		while ((value & -128) != 0)
		{
			this.out.write((value & 127) | 128);
			value >>>= 7;
		}
		this.out.write(value & 127);
	}

	public final void writeVarint64(long value) throws IOException
	{
		// Same scheme for 64 bits, so a negative long takes ten bytes.
		while ((value & -128) != 0)
		{
			this.out.write((((int) value) & 127) | 128);
			value >>>= 7;
		}
		this.out.write(((int) value) & 127);
	}

	public final void writeIntField(FieldDescriptor field, int value, boolean skipDefault) throws IOException
	{
		// Zero is omitted only when skipDefault is set. The tag carries wire type 0.
		if (!skipDefault || value != 0)
		{
			Protobuf protobuf = (Protobuf) field.annotations.get(Protobuf.class);
			if (protobuf != null)
			{
				writeVarint32(((ProtobufConfig) protobuf).tag << 3);
				writeVarint32(value);
				return;
			}
			throw new EncodingException("Field has no @Protobuf config");
		}
	}
}
