/*
 * Lets Jackson read a UserRole by passing the current token's text to UserRole.parse, so unknown
 * or null values become GUEST instead of failing.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class UserRoleDeserializer extends JsonDeserializer<UserRole> {

    @Override
    public UserRole deserialize(JsonParser jsonParser, DeserializationContext context)
            throws IOException {
        return UserRole.parse(jsonParser.getValueAsString());
    }
}
