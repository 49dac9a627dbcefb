/*
 * Serializable description of one survey question: its text, type, attachments, display and input
 * settings, choices, display condition and formula. Its only logic, isAffected, reports whether
 * this question depends on another question id, either through its display condition or, for
 * formula questions, as an operand of the formula.
 */
package com.renraria.android3.service.objects.downstream.question;

import com.renraria.android3.service.objects.downstream.question.display.conditions.DisplayCondition;

import java.io.Serializable;
import java.util.List;

public class Question implements Serializable {

  public String _id; // questionId

  public String variableId;
  public String question;
  public String styledQuestion;
  public QuestionType type = QuestionType.UNKNOWN; // default to unknown
  public String instruction;
  public List<String> groups;
  public String attachmentText;
  public AttachmentType attachment;

  // ##### attachment file names
  public String audio;
  public String video;
  public String picture;
  public String pdf;

  // ##### attachment settings
  public QuestionAudioSettings audioSettings;

  public String web;

  public SliderSettings sliderSettings;
  public ImageSliderSettings imageSliderSettings;

  public int lengthLimit; // max character count
  public Double rangeMin;
  public Double rangeStepSize;

  public QuestionTiming timed;
  public QuestionValidation validation;

  public Integer minChoices;
  public Integer maxChoices;

  public boolean randomize;
  public boolean choiceLimitsEnabled;
  public boolean confirmSkip;
  public boolean required;

  public String startEndpointLabel;
  public String endEndpointLabel;
  public String startEndpointLabelStyled;
  public String endEndpointLabelStyled;

  public QuestionNumericRange numericSettings; // Min and max values for a numeric question
  public QuestionDateTimeRange dateSettings; // Min and max values for a date question
  public QuestionDateTimeRange timeSettings; // Min and max values for a time question

  public List<ChoiceObject> choiceObjects; // options for multiple choice questions
  public DisplayCondition displayCondition; // Displays this question based on the answer used in other questions
  public Formula formula;

  /**
   * Checks the display condition first and returns at once on a match. The formula is consulted
   * only for FORMULA questions, which then need a non-null formula. allQuestions is passed on
   * because the formula builds its operand list from it on first use and caches it.
   */
  public boolean isAffected(String questionId, List<Question> allQuestions) {

    boolean affected = false;

    if (displayCondition != null) {

      affected = displayCondition.isAffected(questionId);

      if (affected) return true;
    }

    if (type == QuestionType.FORMULA) {

      affected = formula.isOperand(questionId, allQuestions);
    }

    return affected;
  }


  public static class ChoiceObject implements Serializable {

    public String _id; // choiceId
    public String imageUrl;
    public String text;
    public String styledText;
    public boolean exclusive;
    public boolean anchored;
    public int rangeSteps;
  }

  /**
   * Formula evaluation supports NUMERIC, PERCENT, FORMULA, SLIDING_SCALE and SINGLE_CHOICE
   * operands; any other type makes a formula evaluate to 0. Java serializes enum constants by
   * name, so renaming one breaks reading objects serialized earlier.
   */
  public static enum QuestionType {

    UNKNOWN,
    TEXT,
    SINGLE_CHOICE,
    MULTIPLE_CHOICE,
    SLIDING_SCALE,
    RANGE_SCALE,
    IMAGE_SLIDER,
    GEOLOCATION,
    NUMERIC,
    INFORMATION,
    INFORMATION2,
    DATE,
    TIME,
    DATETIME,
    PHONE_NUMBER,
    EMAIL,
    PERCENT,
    GRID_SINGLE_CHOICE,
    GRID_MULTIPLE_CHOICE,
    GRID_SLIDING_SCALE,
    RANKING,
    PERCENT_FILL,
    FORMULA,
    DROPDOWN,
    PICTURE,
    AUDIO,
    VIDEO,
    CHART,
  }

  public enum AttachmentType {
    AUDIO,
    VIDEO,
    PICTURE,
  }
}
