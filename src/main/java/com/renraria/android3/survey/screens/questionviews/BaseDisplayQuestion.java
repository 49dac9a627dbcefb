/*
 * Base for questions that only display content: every answer they produce carries an empty string
 * response, and validation always passes.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;

import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

public abstract class BaseDisplayQuestion extends BaseQuestion {

    public BaseDisplayQuestion(Context mContext) {
        super(mContext);
    }

    @Override
    public QuestionAnswer getAnswer(String imagePath, String originalFile, int currentAttachmentAngle, boolean hasAttachment){
        // Stamps the id and update time, and copies attachment data only when hasAttachment is
        // set. getBlankResponse then forces the string response to "".
        thisAnswer.timestamp.updated = System.currentTimeMillis();
        thisAnswer.id = thisQuestion._id;
        thisAnswer.skipped = false;

        if (hasAttachment) {
            thisAnswer.localAttachPath = imagePath;
            thisAnswer.originalPath = originalFile;
            thisAnswer.angle = currentAttachmentAngle;
        }
        return getBlankResponse();
    }

    @Override
    public QuestionAnswer getBackAnswer(String imagePath, String originalFile, int currentAttachmentAngle, Boolean fromEditScreen, boolean hasAttachment) {
        thisAnswer.isBackAnswer = true;
        // Coming back from the edit screen, an answer that was skipped or already holds an answer
        // is returned unchanged rather than rebuilt.
        if ((thisAnswer.skipped || thisAnswer.hasAnswer()) && fromEditScreen) {
            return thisAnswer;
        } else {
            return getAnswer(imagePath, originalFile, currentAttachmentAngle, hasAttachment);
        }
    }

    @Override
    public QuestionAnswer getBlankResponse(){
        thisAnswer.responseType = "stringResponse";
        thisAnswer.stringResponse = "";
        return thisAnswer;
    }

    @Override
    public boolean validate(){
        return true;
    }

}
