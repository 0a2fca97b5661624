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
    assertEquals(q.getRightAnswer(), q.getUserAnswer());
  }

  @Test
  public void chapterCountsAndIdsAreOneValueEach() {
    Chapter c = new Chapter();
    c.setNum(12);
    assertEquals(12, c.getQuestionCount());
    c.setCount(100);
    assertEquals(100, c.getSize());
    c.setClassId(301);
    assertEquals(301, c.getId());
    c.setQuestion("1-100题");
    assertEquals("1-100题", c.getTitle());
    assertTrue(new Chapter2().getChildren().isEmpty());
  }
}
