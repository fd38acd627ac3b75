package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Makes mappers that bind only the models' @JsonProperty members and skip keys the models lack, so
 * runtime fields (views, lists built on the device) never block a parse. Each call gets its own
 * mapper, so a caller's enable() stays local.
 */
public class JacksonNonBlockingObjectMapperFactory {

    public static ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // With auto-detection off, getters such as getTitle() add no properties; only annotated
        // members are read and written.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        return mapper;
    }
}
