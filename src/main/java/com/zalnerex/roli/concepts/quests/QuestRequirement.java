package com.zalnerex.roli.concepts.quests;

/**
 * Base for countable quest goals, with progress kept between 0 and quantity. Subclasses supply
 * onLoad and clone so that each Quest keeps its own count.
 */
public abstract class QuestRequirement implements Cloneable {
    protected int current;
    protected int quantity;
    protected transient String text;

    public abstract void onLoad();

    public String getText() {
        return text;
    }

    public int currentProgress() {
        return current;
    }

    public void addProgress(int n) {
        // Clamped: with quantity 3 and current 2, adding 5 gives 3 and adding -4 gives 0.
        this.current += n;
        if (this.current > this.quantity) this.current = this.quantity;
        if (this.current < 0) this.current = 0;
    }

    public int totalProgress() {
        return quantity;
    }

    @Override
    public abstract Object clone() throws CloneNotSupportedException;
}
