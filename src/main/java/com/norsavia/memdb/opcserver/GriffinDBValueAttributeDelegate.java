/*
 * Bridges OPC UA reads and writes of one variable node to a tag value held by MemDBServer.
 * getValue and setValue from the Milo attribute delegate interface lead into getNodeValue and
 * setNodeValue. Both first refresh the cached TagValue through resolveTagValue when it is missing
 * or marked deleted. Reads turn the tag's Data into a DataValue typed by the node's OPC type code,
 * as a scalar or, for array nodes, as a boxed array. Writes run the reverse and turn the incoming
 * Variant payload into Data. The tagValue field is the only field changed after construction, and
 * both paths share it.
 */
package com.norsavia.memdb.opcserver;

import com.norsavia.common.Data;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.memdb.server.TagGroup;
import com.norsavia.memdb.server.TagValue;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.InvalidArgumentException;

import java.util.Date;
import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.eclipse.milo.opcua.sdk.core.nodes.VariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext;
import org.eclipse.milo.opcua.sdk.server.nodes.delegates.AttributeDelegate;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

/**
 * Serves the Value attribute of one OPC UA variable node from a single tag in the MemDBServer. The
 * TagValue is looked up lazily and cached after the first successful lookup, until the tag is deleted.
 */
public class GriffinDBValueAttributeDelegate implements AttributeDelegate {
	/**
	 * Source of tag groups; it serves every lookup, and writes go through writeValues when no
	 * TagValue is found.
	 */
	MemDBServer server;
	/**
	 * Supplies the group and tag names plus the OPC type code and array flag that choose every
	 * conversion below.
	 */
	GriffinNodeInfo nodeInfo;
	/**
	 * Cached tag reference; it stays null until a lookup succeeds and is replaced once the cached
	 * one reports isDeleted.
	 */
	TagValue tagValue = null;
	/**
	 * Passed unchanged as the second argument of every MemDBServer.getTagGroup call in
	 * resolveTagValue.
	 */
	boolean createTag;
	/**
	 * Receives the error line logged when a write fails.
	 */
	Logger logger;
	
	public GriffinDBValueAttributeDelegate(MemDBServer server, GriffinNodeInfo nodeInfo, boolean createTag, Logger logger) {
		this.server = server;
		this.nodeInfo = nodeInfo;
		this.createTag = createTag;
		this.logger = logger;
	}

	/**
	 * tagValue is null when the group lookup or the tag lookup returns null, so every later
	 * read and write repeats the lookup until one succeeds.
	 */
	private void resolveTagValue() {
		// Clearing first means a failed lookup leaves null instead of the old deleted TagValue, so
		// callers fall back to a Bad read or to writeValues rather than using a stale tag.
		tagValue = null;
		TagGroup tagGrp = this.server.getTagGroup(nodeInfo.getTagGroup(), createTag);
		if (tagGrp != null) {
			tagValue = tagGrp.getTagValue(nodeInfo.getTag());
		}
	}
	
	public DataValue getNodeValue() {
		// A cached tag is reused until it reports deleted, and then a fresh lookup by group and
		// tag name runs, so the node picks up whatever tag now exists under those names.
		if (tagValue == null || tagValue.isDeleted()) resolveTagValue();
		
		if (tagValue == null) {
			// No matching tag: the read returns a Bad status with no value instead of throwing.
			return new DataValue(StatusCode.BAD);
		}
		
		// The node's array flag decides the converter, not the stored value's shape, so a scalar
		// tag on an array node comes back as a one-element array.
		if (nodeInfo.isArrayType()) {
			return createArrayDataValue(tagValue.getValue());
		}
		
		return createDataValue(tagValue.getValue());
	}
	
	private void setNodeValue(DataValue dataVal) throws InvalidArgumentException {
		if (tagValue == null || tagValue.isDeleted()) resolveTagValue();
		
		// A Bad incoming status is not rejected here: the converters return the no-argument Data,
		// which is then written like any other value.
		Data griffinData;
		// Conversion finishes before any write, so an exception thrown while converting leaves the
		// tag unchanged.
		if (nodeInfo.isArrayType()) {
			griffinData = createGriffinArrayData(dataVal);
		} else {
			griffinData = createGriffinData(dataVal);
		}
		
		// Without a resolved TagValue, the write goes through the server by group and tag name as
		// single-element arrays. The cache is not filled here, so the next access repeats the
		// lookup.
		if (tagValue == null) {
			server.writeValues(nodeInfo.getTagGroup(), new String[] {nodeInfo.getTag()}, new Data[] {griffinData});
		} else {
			tagValue.setValue(griffinData);
		}
	}

	/**
	 * Any failure, including a NullPointerException from a null array element, is logged and
	 * reaches the caller as a Bad UaException, so the client sees the write fail.
	 */
	public void setValue(AttributeContext context, VariableNode node, DataValue value) throws UaException {
		try {
			setNodeValue(value);
		} catch (Exception ex) {
			logger.error("OPC UA Server: Error setting value for node {}::{} with {}", 
					nodeInfo.getTagGroup(), nodeInfo.getTag(), value.getValue().toString(), ex);
			// The client gets only the generic BAD code; the specific cause survives as the
			// wrapped exception and in the log line above.
			throw new UaException(StatusCode.BAD.getValue(), ex);
		}
	}
	
	/**
	 * Context and node are ignored, and every read runs the lookup and conversion in getNodeValue.
	 */
	public DataValue getValue(AttributeContext context, VariableNode node) throws UaException {
		return getNodeValue();
	}


	// Value types: 0 = scalar, 1 = double[], 2 = String, 3 = String[]
	DataValue createDataValue(Data val) {
		// A Bad tag value gives a Bad status whatever the node's type.
		if (val.isBad()) {
			return new DataValue(StatusCode.BAD);
		}

		// Each OPC type code picks one Data accessor and one narrowing. An unknown code falls past
		// the switch to Bad.
		switch (nodeInfo.getOpcType()) {
			case GriffinNodeInfo.OPC_TYPE_BOOLEAN:
			{
				return new DataValue(new Variant(val.getDigtialValue()),StatusCode.GOOD);
			}

			case GriffinNodeInfo.OPC_TYPE_SBYTE:
			{
				// Narrowing keeps only the low 8 bits; for example, 300 becomes the SByte 44 and
				// 200 becomes -56.
				return new DataValue(new Variant((byte)val.getIntValue()),StatusCode.GOOD);
			}

			case GriffinNodeInfo.OPC_TYPE_BYTE: 
			{
				return new DataValue(new Variant(Unsigned.ubyte(val.getIntValue())),StatusCode.GOOD);
			}

			case GriffinNodeInfo.OPC_TYPE_INT16:
			{
				// The cast keeps the low 16 bits; for example, 40000 becomes -25536.
				return new DataValue(new Variant((short)val.getIntValue()),StatusCode.GOOD);
			}

			case GriffinNodeInfo.OPC_TYPE_UINT16:
			{
				return new DataValue(new Variant(Unsigned.ushort(val.getIntValue())),StatusCode.GOOD);
			}

			case GriffinNodeInfo.OPC_TYPE_INT32:
			{
				return new DataValue(new Variant(val.getIntValue()),StatusCode.GOOD);
			}

			case GriffinNodeInfo.OPC_TYPE_UINT32: 
			{
				// Reads getLongValue rather than getIntValue, which leaves room for values above
				// Integer.MAX_VALUE.
				return new DataValue(new Variant(Unsigned.uint(val.getLongValue())),StatusCode.GOOD);
			}
			
			case GriffinNodeInfo.OPC_TYPE_INT64:
			{
				return new DataValue(new Variant(val.getLongValue()),StatusCode.GOOD);
			}

			case GriffinNodeInfo.OPC_TYPE_UINT64:
			{
				return new DataValue(new Variant(Unsigned.ulong(val.getLongValue())),StatusCode.GOOD);
			}

			case GriffinNodeInfo.OPC_TYPE_FLOAT:
			{
				// The float cast keeps about 7 significant digits; for example, 0.1 becomes
				// 0.10000000149011612.
				return new DataValue(new Variant((float)val.getDoubleValue()),StatusCode.GOOD);
			}

			case GriffinNodeInfo.OPC_TYPE_DOUBLE:
			{
				return new DataValue(new Variant(val.getDoubleValue()),StatusCode.GOOD);
			}

			case  GriffinNodeInfo.OPC_TYPE_STRING: 
			{
				// Any stored value type is rendered with toString, so a numeric tag reads as its
				// text.
				return new DataValue(new Variant(val.getValue().toString()),StatusCode.GOOD);
			}

			case  GriffinNodeInfo.OPC_TYPE_DATETIME:
			{
				// The long is treated as epoch milliseconds through java.util.Date;
				// createGriffinData stores a DateTime back in the same form.
				return new DataValue(new Variant(new DateTime(new Date(val.getLongValue()))),StatusCode.GOOD);
			}

			case GriffinNodeInfo.OPC_TYPE_GUID:
			{
				// The long fills the low 64 bits and the high bits are zero, so 42 reads as
				// 00000000-0000-0000-0000-00000000002a. This is the inverse of createGriffinData
				// keeping getLeastSignificantBits.
				return new DataValue(new Variant(new UUID(0, val.getLongValue())),StatusCode.GOOD);
			}

			case GriffinNodeInfo.OPC_TYPE_BYTESTRING:
			{
				// A double[] becomes one byte per element by narrowing; for example, 255.0 becomes
				// byte -1, which createGriffinData reads back as 255.
				if (val.getValueType() == 1) {
					var dblArr  = (double[])val.getValue();

					var arr = new byte[dblArr.length];
					for (var i = 0; i  < dblArr.length; i++) {
						arr[i] = (byte)dblArr[i];
					}

					return new DataValue(new Variant(new ByteString(arr)), StatusCode.GOOD);
				} else if (val.getValueType() == 2) {
					// getBytes() with no argument encodes with the platform default charset.
					var strVal = (String)val.getValue();
					return new DataValue(new Variant(new ByteString(strVal.getBytes())), StatusCode.GOOD);
				}
				
			}
		}
		// Also reached for a ByteString node whose value is neither double[] nor String, since
		// that case ends the switch without returning.
		return new DataValue(StatusCode.BAD);
	}
	
	
	/**
	 * Array form of createDataValue. Each type case accepts a double[] value (type 1), converted
	 * element by element into the boxed array class that createGriffinArrayData accepts, or a
	 * scalar (type 0), wrapped into a one-element array. Any other value type breaks out to Bad.
	 */
	DataValue createArrayDataValue(Data val) {
		if (val.isBad()) {
			return new DataValue(StatusCode.BAD);
		}
		switch (nodeInfo.getOpcType()) {
			case GriffinNodeInfo.OPC_TYPE_BOOLEAN: 
			{
				if (val.getValueType() == 1) {
					var dblArr  = (double[])val.getValue();
					
					var blnVal = new Boolean[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						// Each element becomes true exactly when DoubleMath.NotEqualTo reports it
						// differs from 0.
						blnVal[i] = DoubleMath.NotEqualTo(dblArr[i], 0);
					}
					
					return new DataValue(new Variant(blnVal),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var blnVal = new Boolean[1];
					// The scalar goes through getDoubleValue here, while the scalar Boolean read
					// in createDataValue uses getDigtialValue.
					blnVal[0] = DoubleMath.NotEqualTo(val.getDoubleValue(), 0);
					
					return new DataValue(new Variant(blnVal),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_SBYTE:
			{
				if (val.getValueType() == 1) {
					var dblArr  = (double[])val.getValue();

					var arr = new Byte[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						// Double to byte first truncates toward zero to int and then keeps the low
						// 8 bits: 200.9 becomes 200, then -56.
						arr[i] = (byte)dblArr[i];
					}

					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new Byte[1];
					arr[0] = (byte)val.getIntValue();
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_BYTE: 
			{
				if (val.getValueType() == 1) {
					var dblArr  = (double[])val.getValue();

					var arr = new UByte[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						arr[i] = Unsigned.ubyte((int) dblArr[i]);
					}

					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new UByte[1];
					arr[0] = Unsigned.ubyte(val.getIntValue());
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_INT16:
			{
				if (val.getValueType() == 1) {
					var dblArr = (double[])val.getValue();
						
					var arr = new Short[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						arr[i] = (short)dblArr[i];
					}

					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new Short[1];
					arr[0] = (short)val.getIntValue();
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_UINT16:
			{
				if (val.getValueType() == 1) {
					var dblArr = (double[])val.getValue();
						
					var arr = new UShort[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						arr[i] = Unsigned.ushort((int)dblArr[i]);
					}

					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new UShort[1];
					arr[0] = Unsigned.ushort(val.getIntValue());
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_INT32:
			{
				if (val.getValueType() == 1) {
					var dblArr = (double[])val.getValue();
						
					var arr = new Integer[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						// The int cast truncates toward zero and saturates: 2.9 gives 2, -2.9
						// gives -2, NaN gives 0 and 3e9 gives Integer.MAX_VALUE.
						arr[i] = (int)dblArr[i];
					}

					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new Integer[1];
					arr[0] = val.getIntValue();
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_UINT32: 
			{
				if (val.getValueType() == 1) {
					var dblArr = (double[])val.getValue();
						
					var arr = new UInteger[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						// Casting through long keeps values above Integer.MAX_VALUE; for example,
						// 4e9 stays 4000000000.
						arr[i] = Unsigned.uint((long)dblArr[i]);
					}


					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new UInteger[1];
					arr[0] = Unsigned.uint(val.getLongValue());
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}
			
			case GriffinNodeInfo.OPC_TYPE_INT64:
			{
				if (val.getValueType() == 1) {
					var dblArr = (double[])val.getValue();
						
					var arr = new Long[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						arr[i] = (long)dblArr[i];
					}


					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new Long[1];
					arr[0] = val.getLongValue();
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_UINT64:
			{
				if (val.getValueType() == 1) {
					var dblArr = (double[])val.getValue();
						
					var arr = new ULong[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						// The long cast saturates, so every double at or above 2^63 becomes 2^63-1
						// before it is wrapped.
						arr[i] = Unsigned.ulong((long)dblArr[i]);
					}


					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new ULong[1];
					arr[0] = Unsigned.ulong(val.getLongValue());
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_FLOAT:
			{
				if (val.getValueType() == 1) {
					var dblArr = (double[])val.getValue();

					var arr = new Float[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						arr[i] = (float)dblArr[i];
					}

					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new Float[1];
					arr[0] = (float)val.getDoubleValue();
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_DOUBLE:
			{
				if (val.getValueType() == 1) {
					var dblArr = (double[])val.getValue();

					var arr = new Double[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						arr[i] = dblArr[i];
					}

					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new Double[1];
					arr[0] = val.getDoubleValue();
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_STRING:
			{
				// String nodes test value types 3, 0 and 2 instead of 1, so a double[] tag on a
				// String array node reads as Bad.
				if (val.getValueType() == 3) {
					return new DataValue(new Variant((String[])val.getValue()),StatusCode.GOOD);
				} else if (val.getValueType() == 0 || 
						val.getValueType() == 2) {
					var arr = new String[1];
					// Scalar numbers and single strings are both rendered with toString into a
					// one-element array.
					arr[0] = val.getValue().toString();
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_DATETIME:
			{
				if (val.getValueType() == 1) {
					var dblArr = (double[])val.getValue();

					var arr = new DateTime[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						// Each element is truncated to long and read as epoch milliseconds.
						arr[i] = new DateTime(new Date((long)dblArr[i]));
					}

					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new DateTime[1];
					arr[0] = new DateTime(new Date(val.getLongValue()));
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}

			case GriffinNodeInfo.OPC_TYPE_GUID: 
			{
				if (val.getValueType() == 1) {
					var dblArr = (double[])val.getValue();

					var arr = new UUID[dblArr.length];
					for (var i = 0; i < dblArr.length; i++) {
						// Only the low 64 bits of each UUID are set, as in the scalar GUID case.
						arr[i] = new UUID(0, (long)dblArr[i]);
					}

					return new DataValue(new Variant(arr),StatusCode.GOOD);
				} else if (val.getValueType() == 0) {
					var arr = new UUID[1];
					arr[0] = new UUID(0, val.getLongValue());
					
					return new DataValue(new Variant(arr),StatusCode.GOOD);
				}
				break;
			}
		}
		// Also reached for ByteString nodes, which have no case in this switch, and for any
		// unknown type code.
		return new DataValue(StatusCode.BAD);
	}

	
	
	/**
	 * Numeric OPC values are widened to double. Unsigned types below 64 bits are widened from the
	 * next larger signed short, int or long. A Bad input status and an unrecognised value type both
	 * produce the no-argument Data.
	 */
	private Data createGriffinData(DataValue val) {

		// The Variant's payload is read before the status check, and its runtime class alone
		// chooses the branch below.
		var value = val.getValue().getValue();

		if (val.getStatusCode().isBad()) {
			return new Data();
		}

		if (value instanceof Double) {
			return new Data( ((Double)value).doubleValue() );
		} else if (value instanceof Float) {
			return new Data(((Float)value).floatValue());
		} else if (value instanceof Boolean) {
			// Booleans are stored as 1.0 or 0.0.
			return new Data(((Boolean)value).booleanValue() ? 1.0 : 0.0);
		} else if (value instanceof Byte) {
			return new Data(((Byte)value).byteValue());
		} else if (value instanceof Short) {
			return new Data(((Short)value).shortValue());
		} else if (value instanceof Integer) {
			return new Data(((Integer)value).intValue());
		} else if (value instanceof Long) {
			return new Data(((Long)value).longValue());
		} else if (value instanceof String) {
			return new Data(value.toString());
		} else if (value instanceof DateTime) {
			// Stored as epoch milliseconds, which createDataValue turns back into a DateTime.
			// Precision finer than a millisecond is dropped.
			return new Data(((DateTime)value).getJavaDate().getTime());
		} else if (value instanceof UUID) {
			// Only the low 64 bits are kept, so a GUID with nonzero high bits reads back with them
			// zeroed.
			return new Data(((UUID)value).getLeastSignificantBits());
		} else if (value instanceof UByte) {
			return new Data(((UByte)value).shortValue());
		} else if (value instanceof UShort) {
			return new Data(((UShort)value).intValue());
		} else if (value instanceof UInteger) {
			return new Data(((UInteger)value).longValue());
		} else if (value instanceof ULong) {
			// Going through BigInteger keeps values above Long.MAX_VALUE positive; for example,
			// 2^64-1 becomes 1.8446744073709552E19.
			return new Data( ((ULong)value).toBigInteger().doubleValue() );
		} else if (value instanceof ByteString) {
			// Each byte, 0 to 255, becomes one element of a double[], the form createDataValue
			// turns back into a ByteString.
			var bytes = ((ByteString)value).bytesOrEmpty();
			var dblArr = new double[bytes.length];
			for (var i = 0; i < dblArr.length; i++) {
				dblArr[i] = bytes[i] & 0xFF;
			}
			return new Data(dblArr);
		}
		// A null payload fails every instanceof test and also ends here.
		return new Data();
	}

	/**
	 * Array counterpart of createGriffinData. Every numeric, boolean, DateTime and UUID array is
	 * flattened element by element into one double[], while String[] is passed to its own Data
	 * constructor. A Bad status or any other array class gives the no-argument Data.
	 */
	private Data createGriffinArrayData(DataValue val) {

		var value = val.getValue().getValue();

		if (val.getStatusCode().isBad()) {
			return new Data();
		}

		if (value instanceof Double[]) {
			var arrVal = (Double[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				dblArr[i] = arrVal[i].doubleValue();
			}

			return new Data( dblArr );
		} else if (value instanceof Float[]) {
			var arrVal = (Float[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				dblArr[i] = arrVal[i].floatValue();
			}

			return new Data(dblArr);
		} else if (value instanceof Boolean[]) {
			var arrVal = (Boolean[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				// true and false become 1.0 and 0.0.
				dblArr[i] = arrVal[i].booleanValue() ? 1.0 : 0.0;
			}

			return new Data(dblArr);
		} else if (value instanceof Byte[]) {
			var arrVal = (Byte[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				dblArr[i] = arrVal[i].byteValue();
			}

			return new Data(dblArr);
		} else if (value instanceof Short[]) {
			var arrVal = (Short[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				dblArr[i] = arrVal[i].shortValue();
			}

			return new Data(dblArr);
		} else if (value instanceof Integer[]) {
			var arrVal = (Integer[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				dblArr[i] = arrVal[i].intValue();
			}

			return new Data(dblArr);
		} else if (value instanceof Long[]) {
			var arrVal = (Long[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				// Longs beyond 2^53 lose precision in a double; for example, 2^53+1 is stored as
				// 2^53.
				dblArr[i] = arrVal[i].longValue();
			}

			return new Data(dblArr);
		} else if (value instanceof String[]) {
			return new Data((String[])value);
		} else if (value instanceof  DateTime[]) {
			var arrVal = (DateTime[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				// Epoch milliseconds, which the DateTime case of createArrayDataValue reads back.
				dblArr[i] = arrVal[i].getJavaDate().getTime();
			}

			return new Data(dblArr);
		} else if (value instanceof UUID[]) {
			var arrVal = (UUID[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				// The high 64 bits of each UUID are dropped.
				dblArr[i] = arrVal[i].getLeastSignificantBits();
			}

			return new Data(dblArr);
		} else if (value instanceof UByte[]) {
			var arrVal = (UByte[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				dblArr[i] = arrVal[i].shortValue();
			}

			return new Data(dblArr);
		} else if (value instanceof UShort[]) {
			var arrVal = (UShort[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				dblArr[i] = arrVal[i].intValue();
			}

			return new Data(dblArr);
		} else if (value instanceof UInteger[]) {
			var arrVal = (UInteger[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				dblArr[i] = arrVal[i].longValue();
			}

			return new Data(dblArr);
		} else if (value instanceof ULong[]) {
			var arrVal = (ULong[])value;

			var dblArr = new double[arrVal.length];
			for (var i = 0; i < dblArr.length; i++) {
				// BigInteger keeps elements above Long.MAX_VALUE positive before they become
				// doubles.
				dblArr[i] = arrVal[i].toBigInteger().doubleValue();
			}

			return new Data(dblArr);
		}
		// ByteString payloads, which have no array branch, and null payloads both end here.
		return new Data();
	}

}
