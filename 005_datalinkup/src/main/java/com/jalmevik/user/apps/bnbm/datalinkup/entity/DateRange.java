/*
 * Mutable pair of dates with value equality, widened through include into the smallest range
 * covering several ranges. A new range has both dates null, so its first include copies the other
 * range's dates. equals and hashCode use both dates, so include changes the hash of a range
 * already stored in a hash set or map.
 */
package com.jalmevik.user.apps.bnbm.datalinkup.entity;

import java.util.Date;
import java.util.Objects;

/**
 * 同步/汇总的时间范围（开始日期、结束日期，可为空表示全量）
 */
public class DateRange {

    private Date startDate;
    private Date endDate;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** Widens this range to the earlier start and the later end of itself and other (both dates of other set). */
    public void include(DateRange other) {
        // A null start means the date is not set yet. For example, 3–5 widened by 1–4 gives 1–5,
        // and widened again by 2–8 gives 1–8.
        if (startDate == null || other.startDate.compareTo(startDate) < 0) {
            startDate = other.startDate;
        }
        if (endDate == null || other.endDate.compareTo(endDate) > 0) {
            endDate = other.endDate;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DateRange)) {
            return false;
        }
        DateRange that = (DateRange) o;
        return Objects.equals(startDate, that.startDate) && Objects.equals(endDate, that.endDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startDate, endDate);
    }
}
