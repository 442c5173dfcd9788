/*
 * Names the reader test's stages, from connecting the reader to done.
 */
package com.syvivia.mobile.android.app.AudioReaderTester;

enum TestStep
{
    CONNECT_READER,
    TEST_WARNING,
    CHECK_READER,
    SWIPE_CARD,
    TEST_DONE
}
