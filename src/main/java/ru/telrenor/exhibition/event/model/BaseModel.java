package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.core.type.TypeReference;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;

/**
 * Base of the Jackson models: fills the subclass's fields from a JSON string.
 */
public class BaseModel {

    public BaseModel() {
    }

    /**
     * Invalid JSON is reported and leaves the fields as they were.
     */
    public BaseModel(String jsonString) {
        try {
            // This runs before the subclass's field initializers. A subclass field given an
            // initial value ends up with that value, not the parsed one.
            JacksonNonBlockingObjectMapperFactory.getObjectMapper().readerForUpdating(this).readValue(jsonString);
        } catch (Exception e) {
            ExeptionsHandler.getInstance().handleException(EventApplication.getAppContext(), e);
        }
    }

    /**
     * Returns null when the JSON can't be read as the given type.
     */
    public static <T> T stringToObject(String jsonString, TypeReference<T> typeReference) {
        try {
            return JacksonNonBlockingObjectMapperFactory.getObjectMapper().readValue(jsonString, typeReference);
        } catch (Exception e) {
            ExeptionsHandler.getInstance().handleException(EventApplication.getAppContext(), e);
            // Every failure, not just bad JSON, ends here with null.
            return null;
        }
    }
}
