/*
 * Plain holder for one row of the events table. uid is the table's autoincrement key and is filled
 * only when EventDao reads the row back, while time, name, string value and float value are what
 * gets stored. getEventDebugString joins them as, for example, "CUSTOM at 1000 : level_1 / 0.0",
 * with a null string value shown as null.
 */
package com.rz.gltsdk.sdklib;

public class Event
{
    private int m_Uid;
    private long m_GeneratedAt;
    private String m_EventName;
    private String m_EventStringValue;
    private double m_EventFloatValue;

    public int getUid()
    {
        return m_Uid;
    }

    public void setUid(int uid)
    {
        m_Uid = uid;
    }

    public long getGeneratedAt()
    {
        return m_GeneratedAt;
    }

    public void setGeneratedAt(long generatedAt)
    {
        m_GeneratedAt = generatedAt;
    }

    public String getEventName()
    {
        return m_EventName;
    }

    public void setEventName(String eventName)
    {
        m_EventName = eventName;
    }

    public String getEventStringValue()
    {
        return m_EventStringValue;
    }

    public void setEventStringValue(String eventStringValue)
    {
        m_EventStringValue = eventStringValue;
    }

    public double getEventFloatValue()
    {
        return m_EventFloatValue;
    }

    public void setEventFloatValue(double eventFloatValue)
    {
        m_EventFloatValue = eventFloatValue;
    }

    public String getEventDebugString()
    {
        return m_EventName + " at " + m_GeneratedAt + " : " + m_EventStringValue + " / " + m_EventFloatValue;
    }
}
