/*
 * JAXB-annotated note header: identifier, author, creation date and title. Addendums are
 * themselves EventNoteHeader instances, so each can nest further addendums of its own.
 */
package com.lanrodex.flowsheet.domain.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

public class EventNoteHeader {

	/**
	 * JAXB needs a no-argument constructor. The addendum list is still created by its field
	 * initializer.
	 */
	protected EventNoteHeader() {
		
	}
	
	public EventNoteHeader(String ien,
							String author,
							Date dateCreated,
							String title) {
		this();
		this.ien = ien;
		this.author = author;
		this.dateCreated = dateCreated;
		this.title = title;
	}
	
	@XmlElement(name = "author")
	public String getAuthor() {
		return author;
	}

	@XmlElement(name = "dateCreated")
	public Date getDateCreated() {
		return dateCreated;
	}

	@XmlElement(name = "ien")
	public String getIen() {
		return ien;
	}


	@XmlElement(name = "title")
	public String getTitle() {
		return title;
	}
	
	@XmlElement(name = "addendums")
	public Collection<EventNoteHeader> getAddendums() {
		return addendums;
	}
	
	/**
	 * Appends without checking for null or duplicates and keeps the order of addition.
	 */
	public void addAddendum(EventNoteHeader addendum) {
		this.addendums.add(addendum);
	}
	
	private String ien;
	private String author;
	private Date dateCreated;
	private String title;
	private Collection<EventNoteHeader> addendums = new ArrayList<EventNoteHeader>();
}
