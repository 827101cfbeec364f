package com.lanrodex.flowsheet.model;

import com.lanrodex.flowsheet.configuration.model.GraphStateType;
import com.lanrodex.flowsheet.domain.database.EventNoteHeader;
import com.lanrodex.flowsheet.layout.Flowsheet;
import com.lanrodex.flowsheet.layout.FlowsheetRowLayout;
import com.lanrodex.flowsheet.model.domain.NursingTaskListItem;
import com.lanrodex.flowsheet.model.domain.NursingTaskListTimeSettings;
import com.lanrodex.flowsheet.model.domain.OvidTimeRange;
import com.lanrodex.flowsheet.model.range.EventReferenceRange;
import com.lanrodex.flowsheet.model.type.SerializableValueContainer;
import com.lanrodex.ovid.ws.service.FlowsheetException;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.util.Collection;
import java.util.Date;

import javax.security.auth.Subject;

public interface isAFlowsheetStore
{
  /**
   * The VistA context that the flowsheet's remote procedures run under.
   */
  public static final String FS_CONTEXT = "MSC FLOWSHEETS";

  /**
   * This method should be called when a FlowsheetStore is no longer be used.
   *
   */
  public void dispose();
  
  /**
   * Fetches an HTML description describing the state of this object.
   * HTML tags are permitted, as are line breaks from the '\n'.
   * 
   * @return A string describing the state of this object.
   */
  public String getHTMLDescription();

  /**
   * This method retrieves the name of the JAAS configuration object
   * that contains the username and password needed to establish a
   * connection with the Vista system.
   *
   * @return The name of the JAAS configuration object that should be
   *         used for creating connections.
   */
  public String getVistaJAASName();

    
  /**
   * This method returns the Vistalink connection that this FlowsheetStore
   * is using.
   * 
   * @return The connection this FlowsheetStore is reading from.
   */
  public VistaLinkConnection getConnection();
   
  /**
   * This method sets the user who will be accessing this Flowsheet.
   * This must be called before any other fetch/save methods are
   * called. 
   *
   * @param subject The credentials for this user.
   */
  public void setSubject(Subject subject);
  
    
  /**
   * This method returns whether or not the given user (identified by DUZ)
   * has access to the flowsheets functionality.
   *
   * @param duz The DUZ of the user to check.
   * @return Whether or not that user has access.
   */
  public boolean userHasFlowsheetsAccess(double duz);

    /**
     * Updates the database to set all the {@link Flowsheet}s in the
     * collection to active.  If there are flowsheets in the databases
     * not in this list, they will be marked as inactive.  
     * 
     * @param flowsheets A collection of {@link Flowsheet}s to set 
     * to active.
     * 
     * @throws FlowsheetException If an error occurs updating the database.
     */
    public boolean setFlowsheets(Collection<Flowsheet> flowsheets) throws FlowsheetException;

    /**
     * Returns the list of facilities.
     *
     * @return A {@link Collection} of {@link FlowFacility}s.
     */
    public Collection<FlowFacility> getFacilities();
    
    /**
     * Returns the list of units.
     *
     * @return A {@link Collection} of the units of type {@link FlowUnit}.
     */
    public Collection<FlowUnit> getUnits();
    
    /**
     * Returns the encounter for the provided encounter ID.
     *
     * @param encounterId  The ID of the encounter to get.
     *
     * @return The desired encounter of type {@link FlowEncounter}.
     */
    @Deprecated
    public FlowEncounter getEncounter(String encounterId);
    
    /**
     * This method returns the encounters for the patient with the
     * given patientId.
     * 
     * @param patientId
     * @return The encounters for this patient.
     * @see FlowEncounter
     */
    public Collection<FlowEncounter> getEncounters(String patientId);

    /**
     * This method returns the user's personal profile (DEC Orders from 
     * the perspective of a personal flowsheet) with the given name.
     * 
     * @param profileName The name of the profile.
     * @return The personal profile of that user.
     * @see FlowsheetRowLayout
     */
    public Collection<FlowsheetRowLayout> getPersonalProfile(String profileName);
    
    /**
     * This method returns the user's facility profile (DEC Orders from 
     * the regional level) with the given name.
     * 
     * @param facility The facility whose profile we want.
     * @param profileName The name of the profile.
     * @return The facility profile of that user.
     * @see FlowsheetRowLayout
     */
    public Collection<FlowsheetRowLayout> getFacilityProfile(FlowFacility facility, String profileName);
    
    /**
     * This method returns the user's unit profile (DEC Orders from 
     * the "unit" level) with the given name.
     * 
     * @param unit The unit whose profile we want.
     * @param profileName The name of the profile.
     * @return The unit profile of that user.
     * @see FlowsheetRowLayout
     */
    public Collection<FlowsheetRowLayout> getUnitProfile(FlowUnit unit, String profileName);
    
    /**
     * This method returns the master list of flowsheet observations.
     *
     * @return The master list of observations.
     */
    public Collection<FlowsheetRowLayout> getMasterList();
    
    /**
     * Saves the DEC Orders from the perspective of the given user's user
     * profile (Flowsheet rows and columns) to the model layers persistent
     * storage.  If there was a previous set of orders in the profile, it 
     * is replaced.  Only the provided activated orders are saved (not 
     * activations).  The personal profile may be named by the user.
     *
     * @param rows The DEC Orders to use in the profile.
     */
    public void setPersonalProfile(String profileName,Collection<FlowsheetRowLayout> rows);
    
    /**
     * Saves the DEC Orders from the perspective of the given user's facility
     * profile (Flowsheet rows and columns) to the model layers persistent
     * storage.  If there was a previous set of orders in the profile, it 
     * is replaced.  Only the provided activated orders are saved.
     *
     * @param rows The DEC Orders to use in the profile.
     */
    public void setFacilityProfile(FlowFacility facility, String profileName, Collection<FlowsheetRowLayout> rows);
    
    /**
     * Saves the DEC Orders from the perspective of the given user's unit
     * profile (Flowsheet rows and columns) to the model layers persistent
     * storage.  If there was a previous set of orders in the profile, it 
     * is replaced.  Only the provided activated orders are saved (not 
     * activations).
     *
     * @param rows The DEC Orders to use in the profile.
     */
    public void setUnitProfile(FlowUnit unit,String profileName, Collection<FlowsheetRowLayout> rows);
    
    /**
     * This method sets the format for dates and times in the Flowsheets.
     * 
     * @param dateTimeFormat The format to use.
     */
     public void setDateTimeFormat(DateTimeFormats dateTimeFormat);
    
    /**
     * This method returns the format for dates and times in the Flowsheets.
     * 
     * @return The format to use.
     */
    public DateTimeFormats getDateTimeFormat();
     
    /** 
     * This method fetches the current timeRange.
     * 
     * @return The time range.
     */
    public OvidTimeRange getTimeRange();

    /**
     * This method sets the current timeRange for the user which will be 
     * used by the application.  This method only stores it in memory.
     * 
     * @param timeRange The new range to use.
     */
    public void setTimeRange(OvidTimeRange timeRange);
    
    /** 
     * This method fetches the saved timeRange for the given user.
     * 
     * @return The time range.
     */
    public OvidTimeRange getTimeRange(double duz, String profileName);
    
    /**
     * This method sets a time fetch range for database reading queries to
     * be executed for the given profile and user.  This should generally be
     * set when querying times that aren't the current range the user desires
     * to view.
     * 
     * @param timeRange The new range to use.
     */
    public void setTimeRange(double duz, String profileName, OvidTimeRange timeRange);
    
    /** 
     * This method fetches the saved time settings for the nursing task 
     * list.
     * 
     * @return The time settings.
     */
    public NursingTaskListTimeSettings getNursingTaskListTimeSettings(double userId);
    
    /**
     * This method sets the new time settings for the nursing task list.
     * 
     * @param settings The new settings to use.
     */
    public void setNursingTaskListTimeSettings(double userId, NursingTaskListTimeSettings settings);
    
    /**
     * Returns a collection of {@link Flowsheet}s for the user with the
     * given DUZ.
     * 
     * @param duz The DUZ of the user.
     * 
     * @return The collection of flowsheets.
     * 
     * @throws FlowsheetException If an error occurs fetching the flowsheets.
     */
    public Collection<Flowsheet> getFlowsheets(double duz) throws FlowsheetException;
    
    /**
     * Returns a list of {@link FlowsheetRow} values for the provided patient,
     * within the provided dates.
     *
     * @param patientId The DFN of the patient to fetch readings for.
     * @param startDate The date from which to start fetching readings.  Only readings
     *                  on or after this date will be fetched.
     * @param endDate The date at which to stop fetching readings.
     *
     * @return A {@link Collection} of the readings for the patient within
     *         the dates provided.
     */
    public Collection<FlowsheetRow> getReadings(String patientId, Date startDate, Date endDate);

    /**
     * Returns a list of {@link NursingTaskListItem} values for the provided
     * patient, beginning on the provided date and terminating with the 
     * provided end date.
     * 
     * @param patientId The DFN of the patient to fetch the task items for.
     * @param startDate The date from which to start fetching readings.  Only
     *                  readings on or after this date will be fetched.
     * @param endDate The date from which to stop fetching readings.  Only
     *                readings on or before this date will be fetched.
     * 
     * @return The collection of {@link NursingTaskListItem} objects for the
     *         patient and the provided date range.
     */
    public Collection<NursingTaskListItem> getNursingTaskListItems(String patientId,
                                                                   Date startDate,
                                                                   Date endDate);
    
    /**
     * This method updates a nursing task list item.
     * 
     * @param item The item to update.
     * 
     * @return The draft values in case of an error.
     */
	public String updateNursingTaskListTask(NursingTaskListItem item);
    
    /**
     * This method removes a task from the nursing task list.
     * 
     * @param item The task to remove.
     * 
     * @return The draft values in case of an error.
     */
    public String removeNursingTaskListTask(NursingTaskListItem item);
        
    /**
     * This method allows users to create new items on their nursing task lists.
     * The task is not yet in the database of this object.
     * 
     * @param item The task to store.
     * 
     * @return The task with given IEN, if it is set in its method and any errors
     * that might have occurred.
     */
    public String createNursingTaskListTask(String patientId, NursingTaskListItem item);
    
    /**
     * If 'cumulative' is true this method saves it to the FLOW ROW USE (file 960), but 
     * if it is false it removes it.  This is the specific row for the given user and facility,
     * so it will be removed should such a row already exist. Otherwise, if it isn't found and the
     * user wants to 'make cumulative' then it will be created.
     * 
     * @param cumulative Whether or not the reading is to be marked one way.
     * @param row The row to restore the readings for.
     * @param facility The facility to set the row for.
     * 
     * @throws FlowsheetException If we cannot set the setting.
     */
    public void setCumulative(FlowsheetRowLayout row, FlowFacility facility, boolean cumulative) throws FlowsheetException;
    
    /**
     * If 'cumulative' is true this method saves it to the FLOW ROW USE (file 960), but 
     * if it is false it removes it.  This is the specific row for the given user and unit,
     * so it will be removed should such a row already exist. Otherwise, if it isn't found and the
     * user wants to 'make cumulative' then it will be created.
     * 
     * @param cumulative Whether or not the reading is to be marked one way.
     * @param row The row to restore the readings for.
     * @param unit The unit to set the row for.
     * 
     * @throws FlowsheetException If we cannot set the setting.
     */
    public void setCumulative(FlowsheetRowLayout row, FlowUnit unit, boolean cumulative) throws FlowsheetException;
    
    /**
     * If 'cumulative' is true this method saves it to the FLOW ROW USE (file 960), but 
     * if it is false it removes it.  This is the specific row for the given user and profile,
     * so it will be removed should such a row already exist. Otherwise, if it isn't found and the
     * user wants to 'make cumulative' then it will be created.
     * 
     * @param cumulative Whether or not the reading is to be marked one way.
     * @param row The row to restore the readings for.
     * @param profileName The name of the profile to set the row for.
     * 
     * @throws FlowsheetException If we cannot set the setting.
     */
    public void setCumulative(FlowsheetRowLayout row, String profileName, boolean cumulative) throws FlowsheetException;
    
    /**
     * This method creates a new serializable value container for a row.
     * 
     * @param extraParams The details of the SerializableValueContainer object.
     * 
     * @return The loaded object.
     * 
     * @throws FlowsheetException If an error occurs.
     */
    public SerializableValueContainer createNewSerializableValueContainerForRow(String extraParams) throws FlowsheetException;
    
    /**
     * This method updates the serializable value container passed to it.
     * 
     * Note: This is expected to only be used for actual values the 
     * underlying data model stores.
     * 
     * @param container The reading to update.
     * @param newValue The value to change it to. This changes in the backend.
     * 
     * @return The updated reading, with the correct values.
     * 
     * @throws FlowsheetException If it couldn't be updated.
     */
    public SerializableEventReading updateSerializedReading(SerializableEventReading container,
                                                            String newValue)
    throws FlowsheetException;
    
    /**
     * This method adds a reading for the patient for a given date.
     * 
     * @param patientId The patient to add the reading for.
     * @param rowId The row ID for the value container.
     * @param encounterId The encounter this is taking place under.
     * @param readingDate The date the reading was taken for. Shall not be null.
     * @param readingVal The value of the reading.
     * @param takenBy Who took the reading.
     * 
     * @return The reading that was saved, with appropriate values set.
     * 
     * @throws FlowsheetException If an error occurs.
     */
    public SerializableEventReading addSerializedReading(String patientId,
                                                          Integer rowId,
                                                          String encounterId,
                                                          Date readingDate,
                                                          String readingVal,
                                                          String takenBy)
    throws FlowsheetException;
    
    
    /**
     * Retrieves the history of the reading passed to it.
     * 
     * @param reading The reading to retrieve history for.
     * 
     * @return The history.
     * 
     * @throws FlowsheetException If the history couldn't be retrieved.
     */
    public Collection<SerializableEventReading> getReadingHistory(SerializableEventReading reading) throws FlowsheetException;
        
    /**
     * This method returns the reading history for the given reading ID 
     * passed it. The history may contain this reading.
     * 
     * @param readingId The ID of the reading to retrieve history for.
     * 
     * @return The history for the given reading.
     */
    public Collection<SerializableEventReading> getReadingHistoryForID(Integer readingId) throws FlowsheetException;
    
    /**
     * This method returns the readings for the given flowsheet this profile is 
     * designed to show.  This will return an empty listing for all non-flowsheet
     * views.
     * 
     * @param patientId The patient to get the flowsheet readings for.
     * @param flowsheetName The flowsheet profile we are looking at.
     * @param begin The starting date to fetch the readings from.
     * @param end The ending date to fetch the readings to.
     * 
     * @return The found reading listings. Never return null. If no readings were found for the given time range empty set 
     * will be returned.
     * 
     * @throws FlowsheetException If an error occurs.
     */
    public Collection<SerializableEventReading> getReadingsForFlowsheet(String patientId, String flowsheetName, Date begin, Date end) throws FlowsheetException;
    
    /**
     * This method returns the readings for the given flowsheet section this profile is 
     * designed to show.  This will return an empty listing for all non-flowsheet
     * views and for non-existing sections.
     * 
     * @param patientId The patient to get the flowsheet readings for.
     * @param flowsheetName The flowsheet profile we are looking at.
     * @param section The section to get the readings for.
     * @param begin The starting date to fetch the readings from.
     * @param end The ending date to fetch the readings to.
     * 
     * @return The found reading listings.
     * 
     * @throws FlowsheetException If an error occurs.
     */
    public Collection<SerializableEventReading> getReadingsForSection(String patientId, String flowsheetName, String section, Date begin, Date end) throws FlowsheetException;
    
    /**
     * Returns the calendar events that are associated with this patient.
     * 
     * @param patientId The patient to get the calendar events for.
     * 
     * @return The calendar events for the patient.
     * 
     */
    public Collection<OvidCalendarEvent> getCalendarEvents(String patientId);
    
    /**
     * This method returns the ranges specified for this event.
     * 	
     * @return The reference ranges for this item.
     */        
    public Collection<EventReferenceRange> getReferenceRange(String itemSys, Integer itemId) throws FlowsheetException;

    /**
     * This method returns the layouts that are dynamically generated for this
     * patient, instead of being generated from a profile.
     * 
     * @param patientId The patient to get this profile for.
     * @return List of generated object representations for this object. 
     *         Null or empty set if no rows should be added.
     */
    public Collection<FlowsheetRowLayout> getDynamicLayouts(String patientId);

    /**
     * This method returns the allergy detail data for the given allergy.
     * 
     * @param patientId The patient the allergy belongs to.
     * @param allergyIen The IEN for the allergy we want details on.
     * @return The detail for the allergy passed to it.
     */
    public String getAllergyDetail(String patientId, String allergyIen);

    /**
     * This method returns the problem detail data for the given problem.
     * 
     * @param patientId The patient the problem belongs to.
     * @param problemIen The IEN for the problem we want details on.
     * @return The detail for the problem passed to it.
     */
    public String getProblemDetail(String patientId, String problemIen);
    
    /**
     * Associates a particular note and event. This should only be called once a particular note
     * has been attached to the event.
     * 
     * @param noteIen IEN of note. Can be found from the {@link SerializableValueContainer}.
     * @param eventId The ID of the actual event in the MS Canvas database.
     * @return The associated {@link SerializableEventReading}.
     * 
     * @throws FlowsheetException If associating the note didn't succeed.
     */
    public SerializableEventReading associateNoteToReading(String noteIen, Integer eventId) throws FlowsheetException;
    
    /**
     * Retrieves the IENs of all the notes that have been associated with the requested reading.
     * 
     * @param readingId ID of the reading to request notes for.
     * @return Collection of note IENs.
     * 
     * @throws FlowsheetException If an error occurs performing the call.
     */
    public Collection<String /* IEN */> getNoteIENsForReading(Integer readingId) throws FlowsheetException;
    
    /**
     * Retrieves the text notes for the given notes given.
     * 
     * @param ienList The notes IENs to fetch.
     * @param overrideLimit If the limit on number of notes is being used. Also used
     *                      to filter out Lab results.
     * 
     * @return The specific text for each of the notes.
     * 
     * @throws FlowsheetException If too many notes were requested.
     */
    public Collection<String> getNotesText(Collection<String> ienList, boolean overrideLimit) throws FlowsheetException;

    /**
     * Associates an addendum to a note to a particular event.
     * 
     * @param noteIEN The IEN of the note to be attached.
     * @param eventId The ID of the already saved event.
     * @param addendum The text of the addendum.
     * 
     * @return The reading with the note and the addendum associated.
     * 
     * @throws FlowsheetException If associating the note to an event failed,
     *                            or if adding the addendum failed.
     */
    public SerializableEventReading associateAddendumToNote(String noteIEN, 
                                                            Integer eventId, 
                                                            String addendum)
        throws FlowsheetException;

    /**
     * This method retrieves note headers for a particular reading
     * from Vista.
     * 
     * @param readingId The reading to fetch notes for.
     * @param version The ID of the 'version' of the node that had a 
     *                particular note associated with a it.
     * 
     * @return Addendums to the event's note. The first item is a note, the
     * remaining items are addendums.
     * 
     * @throws FlowsheetException If an error occurs.
     */
    public Collection<EventNoteHeader> getNoteHeadersForReadingVersion(Integer readingId, Integer version) throws FlowsheetException;
    
    /**
     * This method stores graph state.
     * 
     * @param patientId The patient this report is being generated for.
     * @param graphNames The names of the graphs. These must match up against the states list. 
     * @param states The states to save.
     */
    public void setGraphStates(String patientId, Collection<String> graphNames, Collection<GraphStateType> states) throws FlowsheetException;
    
    /**
     * Sets whether or not a section is expanded. These values are simply saved
     * to the persistence model.
     * 
     * @param row The row in the section.
     * @param section The section name to do this to.
     * @param expanded Whether or not the section is expanded.
     * 
     * @throws FlowsheetException If it could not be set.
     */
    public void setExpanded(FlowsheetRowLayout row, String section, boolean expanded) throws FlowsheetException;
    
}
