/*
 * Defines the common contract for rules that decide whether a question is shown. It also maps each
 * JSON "type" value to a concrete rule class, for both Jackson and Gson. Callers deserialize a
 * tree of conditions and call eval with the answers collected so far and the question list. They
 * call isAffected to learn whether a given question's answer feeds into the result.
 */
package com.renraria.android3.service.objects.downstream.question.display.conditions;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.io.Serializable;
import java.util.List;

/**
 * Jackson reads the "type" property of each JSON object and picks the subclass whose name below
 * matches. A new subclass needs the same name both here and in getTypeAdapter; otherwise one of
 * the two libraries cannot read it.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ConditionNull.class, name = ""),
        @JsonSubTypes.Type(value = ConditionAnd.class, name = "AND"),
        @JsonSubTypes.Type(value = ConditionOr.class, name = "OR"),
        @JsonSubTypes.Type(value = ConditionRangeScale.class, name = "RANGE_SCALE_QUESTION_ANSWERED"),
        @JsonSubTypes.Type(value = ConditionImageSlider.class, name = "IMAGE_SLIDER_QUESTION_ANSWERED"),
        @JsonSubTypes.Type(value = ConditionNumeric.class, name = "NUMERIC_QUESTION_ANSWERED"),
        @JsonSubTypes.Type(value = ConditionSingleChoice.class, name = "SINGLE_CHOICE_QUESTION_ANSWERED"),
        @JsonSubTypes.Type(value = ConditionMultipleChoice.class, name = "MULTIPLE_CHOICE_QUESTION_ANSWERED"),
        @JsonSubTypes.Type(value = ConditionDropDown.class, name = "DROPDOWN_QUESTION_ANSWERED"),
        @JsonSubTypes.Type(value = ConditionSlidingScale.class, name = "SLIDING_SCALE_QUESTION_ANSWERED")
})
public abstract class DisplayCondition implements Serializable {

    // Returns whether the condition holds for the given answers. Leaf rules look up their own
    // question's answer by id and return false outright when it is missing or skipped.
    public abstract boolean eval(List<QuestionAnswer> answersSoFar, List<Question> questions);
    // True when the result reads the given question's answer, either directly or through a child
    // condition.
    public abstract boolean isAffected(String questionId);

    // Gson counterpart of the Jackson subtype mapping above
    public static TypeAdapterFactory getTypeAdapter() {
        // Builds the Gson factory, which must be registered with a Gson builder before parsing. It
        // uses the same "type" property and the same subtype names as the Jackson annotations.
        return RuntimeTypeAdapterFactory
                .of(DisplayCondition.class, "type")
                .registerSubtype(ConditionNull.class, "")
                .registerSubtype(ConditionAnd.class, "AND")
                .registerSubtype(ConditionOr.class, "OR")
                .registerSubtype(ConditionRangeScale.class, "RANGE_SCALE_QUESTION_ANSWERED")
                .registerSubtype(ConditionImageSlider.class, "IMAGE_SLIDER_QUESTION_ANSWERED")
                .registerSubtype(ConditionNumeric.class, "NUMERIC_QUESTION_ANSWERED")
                .registerSubtype(ConditionSingleChoice.class, "SINGLE_CHOICE_QUESTION_ANSWERED")
                .registerSubtype(ConditionMultipleChoice.class, "MULTIPLE_CHOICE_QUESTION_ANSWERED")
                .registerSubtype(ConditionDropDown.class, "DROPDOWN_QUESTION_ANSWERED")
                .registerSubtype(ConditionSlidingScale.class, "SLIDING_SCALE_QUESTION_ANSWERED");
    }
}
