package com.velvevo.vkmessager;

/**
 * Data validity periods, all in milliseconds. The values stay well within int range: a day is
 * 86,400,000.
 */
public final class Configuration {

    // Время актуальности данных друзей (1 дня)
    public static final int FRIENDS_DATA_VALID_PERIOD = 24 * 60 * 60 * 1000;

    // период времени в мсек между запросами на обновление диалогов (60 минут)
    public static final int DIALOGS_DATA_VALID_PERIOD = 60 * 60 * 1000;

    // период времени в мсек между запросами подсказок с новыми приглашениями
    public static final int SUGGESTIONS_DATA_VALID_PERIOD = 30 * 60 * 1000;

}
