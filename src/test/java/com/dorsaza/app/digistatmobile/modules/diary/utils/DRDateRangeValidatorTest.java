package com.dorsaza.app.digistatmobile.modules.diary.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kotlin.Pair;

import org.junit.Test;

public class DRDateRangeValidatorTest {

    @Test
    public void datesMustFallStrictlyInsideTheBoundsAndInsideAChapterWhenThereAreAny() {
        DRDateRangeValidator validator = new DRDateRangeValidator(100L, 200L);
        assertFalse(validator.isValid(100L));
        assertTrue(validator.isValid(101L));
        assertFalse(validator.isValid(200L));

        validator.getRanges().add(new Pair<>(120L, 130L));
        validator.getRanges().add(new Pair<>(150L, 250L));
        assertFalse(validator.isValid(110L));
        assertTrue(validator.isValid(120L));
        assertTrue(validator.isValid(130L));
        assertFalse(validator.isValid(140L));
        assertTrue(validator.isValid(199L));
        assertFalse(validator.isValid(220L));
    }
}
