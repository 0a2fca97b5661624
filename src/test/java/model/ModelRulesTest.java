/*
 * Checks model rules: a Question's answer, set or read through differently named accessors, is one
 * value, with answered false for -1 and true for 24, and a Chapter returns the count, id and title
 * it was given.
 */
package model;

import static org.junit.Assert.*;

import org.junit.Test;

public class ModelRulesTest {

  @Test
  public void answerGivenUnderAnyNameIsOneValueAndAnsweredFollowsIt() {
    Question q = new Question();
    q.setMyAnswer(-1);
    assertFalse(q.answered);
    q.setUserAnswer(24);
    assertTrue(q.answered);
    assertEquals(24, q.getMyAnswer());
    assertEquals(24, q.selectedAnswer);
    q.setAnswer(24);
    assertEquals(q.getAnswer(), q.getUserAnswer());
  }

  @Test
  public void chapterKeepsItsCountIdAndTitle() {
    Chapter c = new Chapter();
    c.setQuestionCount(12);
    assertEquals(12, c.getQuestionCount());
    c.setId(301);
    assertEquals(301, c.getId());
    c.setTitle("1-100题");
    assertEquals("1-100题", c.getTitle());
    assertTrue(new Chapter2().getChildren().isEmpty());
  }
}
