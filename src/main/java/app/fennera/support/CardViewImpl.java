/*
 * The calls a card view makes for its padding, radius, minimum size, elevation and background.
 * Each call passes the card as a CardRef, so one implementation can serve many cards. onInitialize
 * takes no card and so concerns the implementation as a whole.
 */
package app.fennera.support;

import android.content.res.ColorStateList;

/**
 * What a card view asks of its implementation; every call names the card.
 */
interface CardViewImpl {
    float getPadding(CardRef card);

    float getRadius(CardRef card);

    float getMinHeight(CardRef card);

    float getMinWidth(CardRef card);

    float getElevation(CardRef card);

    void initialize(CardRef card);

    void initializeSafe(CardRef card);

    void onInitialize();

    ColorStateList getBackgroundColor(CardRef card);

    void setBackgroundColor(CardRef card, ColorStateList color);

    void setElevation(CardRef card, float elevation);

    void setMaxElevation(CardRef card, float maxElevation);

    void updateRadius(CardRef card, float radius);
}
