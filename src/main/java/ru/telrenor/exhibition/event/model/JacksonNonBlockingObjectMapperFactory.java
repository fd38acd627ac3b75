package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Makes mappers that do not stop on keys the models lack; each call gets its own mapper, so a
 * caller's enable() stays local.
 */
public class JacksonNonBlockingObjectMapperFactory {

    public static ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Getters such as ConferenceInfo.getExperts() compute lists and must not be used as setters.
        mapper.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);
        return mapper;
    }
}
