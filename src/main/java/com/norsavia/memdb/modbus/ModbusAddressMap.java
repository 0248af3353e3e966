/*
 * Binds one Modbus register address to a tag in a MemDBServer tag group and converts between the
 * tag's value and raw register bytes. resolve attaches the server and finds, or creates, the
 * TagValue. readValueBytes and readDoubleValue go through readValue, which repeats the lookup when
 * needed and turns stale or bad samples into a bad Data; writeValueBytes and writeValue store into
 * the tag. The data type sets how many 16-bit registers the value spans and which ModbusDataUtils
 * conversion applies, and order is applied with changeByteOrder in both directions.
 */
package com.norsavia.memdb.modbus;

import com.norsavia.common.Data;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.memdb.server.TagGroup;
import com.norsavia.memdb.server.TagValue;
import com.norsavia.protocols.modbustcp.ModbusDataUtils;

import java.io.Serializable;

public class ModbusAddressMap implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * U_INT16 through FLOAT64 equal their index in DATA_TYPE_NAMES, which is what stringToDataType
	 * relies on; BOOLEAN_DATA_TYPE has no name there.
	 */
	public static final int BOOLEAN_DATA_TYPE = -1;
	public static final int U_INT16_DATA_TYPE = 0;
	public static final int INT16_DATA_TYPE = 1;
	public static final int U_INT32_DATA_TYPE = 2;
	public static final int INT32_DATA_TYPE = 3;
	public static final int INT64_DATA_TYPE = 4;
	public static final int FLOAT32_DATA_TYPE = 5;
	public static final int FLOAT64_DATA_TYPE = 6;
	public static final String [] DATA_TYPE_NAMES = {"U_INT16", "INT16", "U_INT32", "INT32", "INT64", "FLOAT32", "FLOAT64"};
	/**
	 * Case-insensitive name lookup that returns the matching index as the type code; any unknown
	 * name, including null, falls back to FLOAT32_DATA_TYPE.
	 */
	public static final int stringToDataType(String val){
		for(int i=0; i < DATA_TYPE_NAMES.length; i++)
			if(DATA_TYPE_NAMES[i].equalsIgnoreCase(val)) return i;
		return FLOAT32_DATA_TYPE;
	}
	/**
	 * BOOLEAN_DATA_TYPE (-1) fails this range check even though it is a declared code.
	 */
	public static final boolean isValidDataType(int val){
		return val >= 0 && val <= FLOAT64_DATA_TYPE;
	}


	private int address = 0;
	public int getAddress(){
		return address;
	}
	public void setAddress(int address){
		this.address = address;
	}


	private String tagGroup = "";
	public String getTagGroup() {
		return tagGroup;
	}
	public void setTagGroup(String tagGroup) {
		this.tagGroup = tagGroup;
	}


	private String tag = "";
	public String getTag(){
		return tag;
	}
	public void setTag(String tag){
		this.tag = tag;
	}


	private int dataType = U_INT16_DATA_TYPE;
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	
	
	/**
	 * Copied into the tag only when resolve or writeValue creates it; readValue takes the period
	 * from the TagValue instead.
	 */
	private int validPeriodSeconds = 60;
	public int getValidPeriodSeconds() {
		return validPeriodSeconds;
	}
	public void setValidPeriodSeconds(int validPeriodSeconds) {
		this.validPeriodSeconds = validPeriodSeconds;
	}


	private int order = 0;
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}


	/**
	 * Not serialized, so resolve must run again after deserialization; readValue, getValueTime and
	 * writeValue use dbServer without a null check, and writeValueBytes uses dbTagValue the same
	 * way.
	 */
	private transient MemDBServer dbServer;
	private transient TagValue dbTagValue;
	
	
	public int numRegisters(){
		return numRegisters(dataType);
	}
	/**
	 * Each register is 16 bits, so 32-bit types take 2 and 64-bit types take 4; BOOLEAN_DATA_TYPE
	 * and unknown codes fall to 1.
	 */
	public static int numRegisters(int dataType){
		switch (dataType) {
			case U_INT16_DATA_TYPE:
			case INT16_DATA_TYPE:
				return 1;
			case U_INT32_DATA_TYPE:
			case INT32_DATA_TYPE:
			case FLOAT32_DATA_TYPE:
				return 2;
			case INT64_DATA_TYPE:
			case FLOAT64_DATA_TYPE:
				return 4;
			default:
				return 1;
		}
	}

	
	/**
	 * Returns false and leaves the array untouched when the encoded bytes would run past its end.
	 * A stale or bad value throws RuntimeException instead.
	 */
	public boolean readValueBytes(byte [] valueBytes, int valueBytesIdx){		
		Data val = readValue();
		if(val.isBad())
			throw new RuntimeException("Bad value encountered");
		
		byte [] valBytes = null;
		switch (dataType){
			case U_INT16_DATA_TYPE:
			case INT16_DATA_TYPE:
				valBytes = ModbusDataUtils.shortToBytes((short)val.getIntValue());
				break;
			case U_INT32_DATA_TYPE:
			case INT32_DATA_TYPE:
				valBytes = ModbusDataUtils.intToBytes(val.getIntValue());
				break;
			case INT64_DATA_TYPE:
				valBytes = ModbusDataUtils.longToBytes(val.getLongValue());
				break;
			case FLOAT32_DATA_TYPE:
				valBytes = ModbusDataUtils.floatToBytes((float) val.getDoubleValue());
				break;
			case FLOAT64_DATA_TYPE:
				valBytes = ModbusDataUtils.doubleToBytes(val.getDoubleValue());
				break;
			default:
				valBytes = ModbusDataUtils.shortToBytes((short)val.getIntValue());
		}
		
		byte [] orderedBytes = ModbusDataUtils.changeByteOrder(valBytes, order);
		// Same as idx + length <= valueBytes.length; a FLOAT32 (4 bytes) at index 6 fits a 10-byte
		// array since 6 + 4 - 1 = 9 < 10.
		if(valueBytesIdx + orderedBytes.length - 1 < valueBytes.length){
			System.arraycopy(orderedBytes, 0, valueBytes, valueBytesIdx, orderedBytes.length);
			return true;
		}
		else return false;
	}
	/**
	 * Reads numRegisters()*2 bytes, e.g. 8 for INT64, and the bounds check runs first so a short
	 * array returns false with no change. Codes without a case, such as BOOLEAN_DATA_TYPE, store
	 * nothing but still return true.
	 */
	public boolean writeValueBytes(byte []valueBytes, int valueByteIdx){
		int numBytes = numRegisters() * 2;
		if(valueByteIdx + numBytes > valueBytes.length) return false;
		
		byte [] valBytes = null;
		switch (dataType){
			case U_INT16_DATA_TYPE:
				valBytes = new byte[2];
				System.arraycopy(valueBytes, valueByteIdx, valBytes, 0, 2);
				valBytes = ModbusDataUtils.changeByteOrder(valBytes, order);
				dbTagValue.setValue(new Data(ModbusDataUtils.bytesToUnsignedShort(valBytes)));
				break;
			case INT16_DATA_TYPE:
				valBytes = new byte[2];
				System.arraycopy(valueBytes, valueByteIdx, valBytes, 0, 2);
				valBytes = ModbusDataUtils.changeByteOrder(valBytes, order);
				dbTagValue.setValue(new Data(ModbusDataUtils.bytesToShort(valBytes)));
				break;
			case U_INT32_DATA_TYPE:
				valBytes = new byte[4];
				System.arraycopy(valueBytes, valueByteIdx, valBytes, 0, 4);
				valBytes = ModbusDataUtils.changeByteOrder(valBytes, order);
				dbTagValue.setValue(new Data(ModbusDataUtils.bytesToUnsignedInt(valBytes)));
				break;
			case INT32_DATA_TYPE:
				valBytes = new byte[4];
				System.arraycopy(valueBytes, valueByteIdx, valBytes, 0, 4);
				valBytes = ModbusDataUtils.changeByteOrder(valBytes, order);
				dbTagValue.setValue(new Data(ModbusDataUtils.bytesToInt(valBytes)));
				break;
			case INT64_DATA_TYPE:
				valBytes = new byte[8];
				System.arraycopy(valueBytes, valueByteIdx, valBytes, 0, 8);
				valBytes = ModbusDataUtils.changeByteOrder(valBytes, order);
				dbTagValue.setValue(new Data(ModbusDataUtils.bytesToLong(valBytes)));
				break;
			case FLOAT32_DATA_TYPE:
				valBytes = new byte[4];
				System.arraycopy(valueBytes, valueByteIdx, valBytes, 0, 4);
				valBytes = ModbusDataUtils.changeByteOrder(valBytes, order);
				dbTagValue.setValue(new Data(ModbusDataUtils.bytesToFloat(valBytes)));
				break;
			case FLOAT64_DATA_TYPE:
				valBytes = new byte[8];
				System.arraycopy(valueBytes, valueByteIdx, valBytes, 0, 8);
				valBytes = ModbusDataUtils.changeByteOrder(valBytes, order);
				dbTagValue.setValue(new Data(ModbusDataUtils.bytesToDouble(valBytes)));
				break;
		}
		
		return true;
	}


	/**
	 * When no group is returned, dbTagValue keeps whatever it held before.
	 */
	public void resolve(MemDBServer dbServer, boolean createTag){
		this.dbServer = dbServer;
		TagGroup dbTagGroup = this.dbServer.getTagGroup(tagGroup, createTag);
		if(dbTagGroup != null){
			if(createTag){
				dbTagGroup.addTag(tagGroup, tag, (byte)0, this.validPeriodSeconds);
			}
			dbTagValue = dbTagGroup.getTagValue(tag);
		}
	}

	public double readDoubleValue(){
		Data val = readValue();
		if(val.isBad()){
			return Double.NaN;
		}
		return val.getDoubleValue();
	}
	private Data readValue(){
		// Repeats the lookup, without creating anything, when the tag was never found or has been
		// deleted.
		if(dbTagValue == null || dbTagValue.isDeleted()){
			TagGroup dbTagGroup = dbServer.getTagGroup(tagGroup, false);
			if(dbTagGroup != null){
				dbTagValue = dbTagGroup.getTagValue(tag);
			}
		}
		if(dbTagValue != null){
			Data val = dbTagValue.getValue();
			// With a 60 s period and the clock at 1,000,000 ms, only sample times from 940,000 ms
			// on pass.
			long timeLimit = System.currentTimeMillis() - (dbTagValue.getSampleValidPeriodInSeconds() * 1000);
			// Stale, bad or wrongly typed samples are returned as a bad value
			if(val != null && val.getTime() >= timeLimit && !val.isBad() && val.getValueType() == 0){
				return val;
			}
			else{
				return new Data();
			}
		}
		else return new Data();
	}
	
	/**
	 * Returns 0 when the tag cannot be found; unlike readValue it applies no staleness or quality
	 * check.
	 */
	public long getValueTime(){
		if(dbTagValue == null || dbTagValue.isDeleted()){
			TagGroup dbTagGroup = dbServer.getTagGroup(tagGroup, false);
			if(dbTagGroup != null){
				dbTagValue = dbTagGroup.getTagValue(tag);
			}
		}
		if(dbTagValue != null){
			return dbTagValue.getValue().getTime();
		}
		else	return 0L;		
	}

	
	/**
	 * Unlike readValue, this asks for the group with creation and adds the tag when it is missing
	 * or deleted.
	 */
	public void writeValue(double value){
		if(dbTagValue == null || dbTagValue.isDeleted()){
			TagGroup dbTagGroup = dbServer.getTagGroup(tagGroup, true);
			if(dbTagGroup != null){
				dbTagGroup.addTag(tagGroup, tag, (byte)0, this.validPeriodSeconds);
				dbTagValue = dbTagGroup.getTagValue(tag);
			}
		}
		if(dbTagValue != null){
			dbTagValue.setValue(new Data(value));
		}
	}

}
