/*
 * Description of one measurable medical event: identity, data type, value qualifier and container,
 * units, reference range, data source and an optional info string. Only dataSource and
 * optionalInfo can change after construction.
 */
package com.lanrodex.flowsheet.domain.database;

import com.lanrodex.flowsheet.model.type.SerializableValueContainer;

public class MedicalEvent {
	/**
	 * This eight-argument form leaves dataSource at its SQL default.
	 */
	public MedicalEvent(Integer id,
	        String name,
			String displayName,
			String dataType,
			String valueQualifier,
			SerializableValueContainer serializableValueContainer,
			String unitsDescription,
			String referenceRange) {
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.dataType = dataType;
		this.valueQualifier = valueQualifier;
		this.serializableValueContainer = serializableValueContainer;
		this.unitsDescription = unitsDescription;
		this.referenceRange = referenceRange;
	}
	
	/**
	 * Same as the eight-argument form but also sets dataSource. Passing null replaces the SQL
	 * default with null.
	 */
	public MedicalEvent(Integer id,
			String name,
			String displayName,
			String dataType,
			String valueQualifier,
			SerializableValueContainer serializableValueContainer,
			String unitsDescription,
			String referenceRange,
			DataSourceType dataSource) {
				this.id = id;
				this.name = name;
				this.displayName = displayName;
				this.dataType = dataType;
				this.valueQualifier = valueQualifier;
				this.serializableValueContainer = serializableValueContainer;
				this.unitsDescription = unitsDescription;
				this.referenceRange = referenceRange;
				this.dataSource = dataSource;
			}

	public String getDataType() {
		return this.dataType;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public Integer getId() {
		return this.id;
	}

	public String getName() {
	    return this.name;
	}
	
	public String getReferenceRange() {
		return this.referenceRange;
	}
	
	public String getUnitsDescription() {
		return this.unitsDescription;
	}

	public SerializableValueContainer getSerializableValueContainer() {
		return serializableValueContainer;
	}

	public String getValueQualifier() {
		return valueQualifier;
	}

	public DataSourceType getDataSource() {
		return dataSource;
	}
	
	/**
	 * Overrides whichever source the constructor set. A null value is stored as given.
	 */
	public void setDataSource(DataSourceType dataSource) {
	    this.dataSource = dataSource;
	}

	/**
	 * No constructor sets this value, so it stays null until setOptionalInfo is called.
	 */
	public String getOptionalInfo() {
		return optionalInfo;
	}

	public void setOptionalInfo(String optionalInfo) {
		this.optionalInfo = optionalInfo;
	}

	private Integer id;
	private String name;
	private String displayName;
	private String dataType;
	private String valueQualifier;
	private String optionalInfo;
	private SerializableValueContainer serializableValueContainer;
	private String unitsDescription;
	private String referenceRange;
	/**
	 * Defaults to SQL, the same value DataSourceType.fromString returns for unrecognised text.
	 */
	private DataSourceType dataSource = DataSourceType.SQL;
}
