/*
 * Base for questions that take user input. It fills in the shared answer fields (id, update time,
 * attachment data, skip state) and leaves the response value, the blank response and the error
 * text to subclasses.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;

import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

public abstract class BaseInputQuestion extends BaseQuestion {

    public BaseInputQuestion(Context mContext) {
        super(mContext);
    }

    @Override
    public QuestionAnswer getAnswer(String imagePath, String originalFile, int currentAttachmentAngle, boolean hasAttachment){
        thisAnswer.timestamp.updated = System.currentTimeMillis();
        thisAnswer.id = thisQuestion._id;
        thisAnswer.skipped = false;

        if (hasAttachment) {
            thisAnswer.localAttachPath = imagePath;
            thisAnswer.originalPath = originalFile;
            thisAnswer.angle = currentAttachmentAngle;
        }
        return getResponse();
    }

    @Override
    public QuestionAnswer getBackAnswer(String imagePath, String originalFile, int currentAttachmentAngle, Boolean fromEditScreen, boolean hasAttachment) {
        thisAnswer.isBackAnswer = true;
        // Only an edit-screen return keeps an answer that was skipped or already answered; every
        // other case rebuilds it through getAnswer.
        if ((thisAnswer.skipped && fromEditScreen) || (thisAnswer.hasAnswer() && fromEditScreen)) {
            return thisAnswer;
        } else {
            return getAnswer(imagePath, originalFile, currentAttachmentAngle, hasAttachment);
        }
    }

    /**
     * Clears the attachment path, original path and angle before the blank response, so a skipped
     * answer carries no attachment.
     */
    public QuestionAnswer getSkipAnswer(){
        thisAnswer.skipped = true;
        thisAnswer.timestamp.updated = System.currentTimeMillis();
        thisAnswer.localAttachPath = "";
        thisAnswer.originalPath = "";
        thisAnswer.angle = 0;
        thisAnswer.id = thisQuestion._id;
        return getBlankResponse();
    }

    public abstract String getErrorMessage();

    @Override
    public abstract QuestionAnswer getResponse();

    @Override
    public abstract QuestionAnswer getBlankResponse();
}
