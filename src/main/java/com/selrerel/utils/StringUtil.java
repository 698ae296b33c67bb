package com.selrerel.utils;

public class StringUtil
{
    /**
     * English ordinal suffix only, without the number: 1 gives "st", 22 "nd", 103 "rd", and 11 to 13
     * (also 111 to 113) give "th".
     */
    public static String getOrdinal(int n)
    {
        int lastTwo = Math.abs(n) % 100;
        if (lastTwo >= 11 && lastTwo <= 13)
        {
            return "th";
        }
        switch (lastTwo % 10)
        {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }
}
