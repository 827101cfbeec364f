package com.lanrodex.flowsheet.model;

import com.lanrodex.common.cache.GenericCache;
import com.lanrodex.common.cache.GenericCacheException;
import com.lanrodex.flowsheet.domain.database.MedicalEventReadingRepository;
import com.lanrodex.ovid.database.connection.OvidDatabaseException;

/**
 * Medical event ids by event name. A name not cached yet is looked up in the database; an unknown
 * name gives null and is not cached. Ids are kept until removed, as events are not renumbered.
 * Implemented as a singleton.
 */
public class MedicalEventIDCache extends GenericCache<String, Integer> {

	private static MedicalEventIDCache _instance = null;

	protected MedicalEventIDCache() {
		super();
	}

	public static synchronized MedicalEventIDCache getInstance() {
		if (_instance == null) {
			_instance = new MedicalEventIDCache();
		}
		return _instance;
	}

	@Override
	protected Integer loadValue(String name) throws GenericCacheException {
		try {
			return new MedicalEventReadingRepository().findMedicalEventID(name);
		} catch (OvidDatabaseException e) {
			throw new GenericCacheException(e);
		}
	}
}
