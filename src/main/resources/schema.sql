-- Flowsheet database (MariaDB / MySQL dialect).
-- Load with: mariadb flowsheet < src/main/resources/schema.sql

-- Event definitions. VistA vital types are inserted by the installer with their own type keys
-- as ID (it switches AUTO_INCREMENT off for that, and back on after the highest ID), so events
-- added by SQL before that start at 1000.
CREATE TABLE IF NOT EXISTS MedicalEvent (
	ID int NOT NULL AUTO_INCREMENT,
	Name varchar(100) NOT NULL,
	DisplayName varchar(100),
	DataType varchar(30),
	ValueQualifier varchar(50),
	UnitsDescription varchar(50),
	DefaultReferenceRange varchar(100),
	DataSource varchar(10) NOT NULL DEFAULT 'SQL',
	OptionalInfo varchar(255),
	PRIMARY KEY (ID),
	KEY (Name)
) AUTO_INCREMENT=1000;

-- One row per version of a reading. Version is the generated key, so the highest Version of a
-- ReadingID is its current row. DeletedFlag is boolean: the queries compare it with 'false',
-- which MariaDB reads as 0, and the driver's getBoolean reads 0 as false (it would read the
-- text 'false' as true).
CREATE TABLE IF NOT EXISTS MedicalEventReading (
	Version int NOT NULL AUTO_INCREMENT,
	ReadingID int NOT NULL,
	PatientID varchar(50) NOT NULL,
	MedicalEventID int NOT NULL,
	Value text,
	SerializedValue text,
	ReferenceRange varchar(100) NOT NULL DEFAULT '',
	AbnormalIndication varchar(20) NOT NULL DEFAULT '',
	ReadingDateTime datetime(3) NOT NULL,
	Comment text,
	VersionUser varchar(50),
	VersionTimestamp timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
	DeletedFlag boolean NOT NULL DEFAULT false,
	PRIMARY KEY (Version),
	KEY (ReadingID),
	KEY (PatientID, ReadingDateTime)
);

CREATE TABLE IF NOT EXISTS MedicalEventReadingNoteXRef (
	ID int NOT NULL AUTO_INCREMENT,
	ReadingID int NOT NULL,
	NoteIEN varchar(30) NOT NULL,
	Version int NOT NULL,
	PRIMARY KEY (ID),
	KEY (ReadingID, Version)
);

CREATE TABLE IF NOT EXISTS MedicalEventReadingAddendumXRef (
	ID int NOT NULL AUTO_INCREMENT,
	ReadingID int NOT NULL,
	ParentNoteIEN varchar(30) NOT NULL,
	AddendumIEN varchar(30) NOT NULL,
	Version int NOT NULL,
	PRIMARY KEY (ID),
	KEY (ReadingID, Version)
);

-- Items of PICK LIST TEMPLATE events, grouped into lists by Title in ID order. Rows whose
-- ParentEventName is the event itself are child values of the parent item named ParentTitle.
CREATE TABLE IF NOT EXISTS MedicalEventPickList (
	ID int NOT NULL AUTO_INCREMENT,
	MedicalEventName varchar(100) NOT NULL,
	Title varchar(100) NOT NULL,
	Item varchar(255),
	CanDocument boolean NOT NULL DEFAULT false,
	SelectMode varchar(255) NOT NULL,
	ParentEventName varchar(100),
	ParentTitle varchar(255),
	PRIMARY KEY (ID),
	KEY (MedicalEventName)
);

-- Reference ranges of an event. Gender set: applies to that gender only; an age bound set:
-- applies to patients of that age only; neither: applies to everyone.
CREATE TABLE IF NOT EXISTS MedicalEventReferenceRange (
	ID int NOT NULL AUTO_INCREMENT,
	MedicalEventID int NOT NULL,
	Name varchar(50),
	Qualifier varchar(50),
	NormalLow double,
	NormalHigh double,
	AbnormalLow double,
	AbnormalHigh double,
	CriticalLow double,
	CriticalHigh double,
	Gender varchar(10),
	AgeLow int,
	AgeLowUnits varchar(10),
	AgeHigh int,
	AgeHighUnits varchar(10),
	PRIMARY KEY (ID),
	KEY (MedicalEventID)
);

-- Source of new reading ids.
CREATE TABLE IF NOT EXISTS IDReference (
	ID int NOT NULL AUTO_INCREMENT,
	ReferenceID varchar(50),
	ReferenceType varchar(30),
	PRIMARY KEY (ID)
);

-- Flowsheets (tabs), sections and sub-sections of an owner (FACILITY id, UNIT id or USER DUZ).
-- Their ids share the layout's id space with medical event ids, so they start far above them.
CREATE TABLE IF NOT EXISTS FlowsheetItem (
	ID int NOT NULL AUTO_INCREMENT,
	Name varchar(100) NOT NULL,
	DisplayName varchar(100) NOT NULL,
	Type varchar(20) NOT NULL,
	Owner varchar(50) NOT NULL,
	OwnerType varchar(20) NOT NULL,
	CanAddSection boolean NOT NULL DEFAULT false,
	CanAddReading boolean NOT NULL DEFAULT false,
	IsActive boolean NOT NULL DEFAULT false,
	IsMandatory boolean NOT NULL DEFAULT false,
	IsVisible boolean NOT NULL DEFAULT false,
	IsCumulative boolean NOT NULL DEFAULT false,
	IsReadOnly boolean NOT NULL DEFAULT false,
	IsDynamic boolean NOT NULL DEFAULT false,
	DisplayOrder double NOT NULL DEFAULT 0,
	PRIMARY KEY (ID),
	KEY (Owner, OwnerType, Type, Name)
) AUTO_INCREMENT=1000000;

-- Layout tree of a sheet per owner: one row per node, ItemID a FlowsheetItem or MedicalEvent id,
-- ParentID the ItemID of the parent node (0 for the sheet itself). Children keep row order.
CREATE TABLE IF NOT EXISTS FlowsheetLayout (
	ID int NOT NULL AUTO_INCREMENT,
	FlowsheetName varchar(100) NOT NULL,
	Owner varchar(50) NOT NULL,
	OwnerType varchar(20) NOT NULL,
	ItemID int NOT NULL,
	ParentID int NOT NULL,
	IsCumulative boolean NOT NULL DEFAULT false,
	IsExpanded boolean NOT NULL DEFAULT false,
	GraphState varchar(10) NOT NULL DEFAULT 'NONE',
	IsReadOnly boolean NOT NULL DEFAULT false,
	IsDynamic boolean NOT NULL DEFAULT false,
	PRIMARY KEY (ID),
	KEY (FlowsheetName, Owner, OwnerType)
);

-- Item properties per owner, e.g. IsCumulative.
CREATE TABLE IF NOT EXISTS FlowsheetItemProperty (
	ItemName varchar(100) NOT NULL,
	ItemType varchar(30) NOT NULL,
	Owner varchar(50) NOT NULL,
	OwnerType varchar(20) NOT NULL,
	PropertyName varchar(50) NOT NULL,
	PropertyType varchar(30),
	PropertyValue varchar(255),
	PRIMARY KEY (ItemName, ItemType, Owner, OwnerType, PropertyName)
);

-- Item preferences per user and sheet, e.g. GraphState and IsExpanded.
CREATE TABLE IF NOT EXISTS FlowsheetItemUserPreference (
	FlowsheetName varchar(100) NOT NULL,
	ItemName varchar(100) NOT NULL,
	ItemType varchar(30),
	UserID varchar(50) NOT NULL,
	PreferenceName varchar(50) NOT NULL,
	PreferenceValue varchar(255),
	PRIMARY KEY (FlowsheetName, ItemName, UserID, PreferenceName)
);

-- User preferences by key, e.g. DateTimeFormats, TimeRange (JSON text).
CREATE TABLE IF NOT EXISTS FlowsheetUserPreference (
	UserID varchar(50) NOT NULL,
	PreferenceKey varchar(50) NOT NULL,
	PreferenceValue text,
	PRIMARY KEY (UserID, PreferenceKey)
);
