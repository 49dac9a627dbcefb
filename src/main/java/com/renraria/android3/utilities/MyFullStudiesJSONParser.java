/*
 * Converts a JSON array of studies to and from List<Study> with Jackson, ignoring properties that
 * Study does not declare.
 */
package com.renraria.android3.utilities;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.renraria.android3.service.objects.downstream.study.Study;

import java.io.IOException;
import java.util.List;

public class MyFullStudiesJSONParser {
    private final ObjectReader objectReader;
    private final ObjectWriter objectWriter;

    private final ObjectMapper objectMapper = new ObjectMapper();

    public MyFullStudiesJSONParser() {
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // The reader is bound once to List<Study> through a TypeReference so the element type
        // survives erasure, and it is reused on every parse.
        this.objectReader = objectMapper.readerFor(new TypeReference<List<Study>>(){});
        this.objectWriter = objectMapper.writer();
    }


    /**
     * Throws IOException on malformed JSON instead of returning null.
     */
    public List<Study> parseJson(String studiesStringJson) throws IOException {
            List<Study> objects = objectReader.readValue(studiesStringJson);

            return objects;
    }

    public String writeJson(List<Study> myFullStudies) throws IOException {
        String asString = objectWriter.writeValueAsString(myFullStudies);
        return asString;
    }
}
