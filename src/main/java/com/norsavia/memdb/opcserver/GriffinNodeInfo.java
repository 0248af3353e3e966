/*
 * Describes how one tag in a tag group is exposed as an OPC UA variable: folder, group and tag
 * names, OPC type code, array flag and a period setting, plus a transient link to a TagValue. The
 * integer type codes are the ones the value delegate's converters switch on, and getTypeNodeId
 * maps them to OPC UA built-in type NodeIds.
 */
package com.norsavia.memdb.opcserver;

import com.norsavia.memdb.server.TagValue;

import java.io.Serializable;
import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

public class GriffinNodeInfo implements Serializable {
	
	private static final long serialVersionUID = 3571922210345897544L;
	/**
	 * Codes 1 to 15; each has one Identifiers entry in getTypeNodeId.
	 */
	public static final int OPC_TYPE_BOOLEAN = 1;
	public static final int OPC_TYPE_SBYTE = 2;
	public static final int OPC_TYPE_BYTE = 3;
	public static final int OPC_TYPE_INT16 = 4;
	public static final int OPC_TYPE_UINT16 = 5;
	public static final int OPC_TYPE_INT32 = 6;
	public static final int OPC_TYPE_UINT32 = 7;
	public static final int OPC_TYPE_INT64 = 8;
	public static final int OPC_TYPE_UINT64 = 9;
	public static final int OPC_TYPE_FLOAT = 10;
	public static final int OPC_TYPE_DOUBLE = 11;
	public static final int OPC_TYPE_STRING = 12;
	public static final int OPC_TYPE_DATETIME = 13;
	public static final int OPC_TYPE_GUID = 14;
	public static final int OPC_TYPE_BYTESTRING = 15;

	public GriffinNodeInfo() {
		
	}

	/**
	 * Empty by default, and isValid rejects that until the folder, group and tag are all set.
	 */
	String folderName = "";

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	
	String tagGroup = "";
	
	public String getTagGroup() {
		return tagGroup;
	}

	public void setTagGroup(String tagGroup) {
		this.tagGroup = tagGroup;
	}
	
	String tag = "";

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	private boolean arrayType = false;
	
	public boolean isArrayType() {
		return arrayType;
	}

	public void setArrayType(boolean arrayType) {
		this.arrayType = arrayType;
	}
	
	/**
	 * Defaults to Double when no type is set.
	 */
	int opcType = OPC_TYPE_DOUBLE;

	public int getOpcType() {
		return opcType;
	}

	public void setOpcType(int opcType) {
		this.opcType = opcType;
	}
	
	/**
	 * Defaults to 10; it is stored and compared in equals but not read elsewhere in this class.
	 */
	int validPeriodSec = 10;
	
	public int getValidPeriodSec() {
		return validPeriodSec;
	}

	public void setValidPeriodSec(int validPeriodSec) {
		this.validPeriodSec = validPeriodSec;
	}
	
	public TagValue getTagValue() {
		return tagValue;
	}

	public void setTagValue(TagValue tagValue) {
		this.tagValue = tagValue;
	}

	/**
	 * Because it is transient, it is not serialized and is null after deserialization until
	 * setTagValue is called.
	 */
	transient TagValue tagValue;
	
	/**
	 * Names made only of whitespace count as empty because of trim.
	 */
	public boolean isValid() {
		return (!folderName.trim().isEmpty() && 
				!tagGroup.trim().isEmpty() && 
				!tag.trim().isEmpty() );
	}
	
	
	
	/**
	 * Unknown codes return null rather than throwing, so callers must check the result.
	 */
	public static NodeId getTypeNodeId(int type) {
		switch (type) {
			case OPC_TYPE_BOOLEAN: return Identifiers.Boolean;
			case OPC_TYPE_SBYTE: return Identifiers.SByte;
			case OPC_TYPE_BYTE: return Identifiers.Byte;
			case OPC_TYPE_INT16: return Identifiers.Int16;
			case OPC_TYPE_UINT16: return Identifiers.UInt16;
			case OPC_TYPE_INT32: return Identifiers.Int32;
			case OPC_TYPE_UINT32: return Identifiers.UInt32;
			case OPC_TYPE_INT64: return Identifiers.Int64;
			case OPC_TYPE_UINT64: return Identifiers.UInt64;
			case OPC_TYPE_FLOAT: return Identifiers.Float;
			case OPC_TYPE_DOUBLE: return Identifiers.Double;
			case OPC_TYPE_STRING: return Identifiers.String;
			case OPC_TYPE_DATETIME: return Identifiers.DateTime;
			case OPC_TYPE_GUID: return Identifiers.Guid;
			case OPC_TYPE_BYTESTRING: return Identifiers.ByteString;
			default:
				return null;
        }
		
	}
	
	/**
	 * Compares every configuration field but not tagValue. It takes a GriffinNodeInfo rather than
	 * Object, so it is chosen only where the argument's static type is GriffinNodeInfo.
	 */
	public boolean equals(GriffinNodeInfo other) {
		return (arrayType == other.arrayType &&
				Objects.equals(folderName, other.folderName) &&
				opcType == other.opcType &&
				Objects.equals(tag, other.tag) && 
				Objects.equals(tagGroup, other.tagGroup) &&
				validPeriodSec == other.validPeriodSec);
	}
}
