package com.ernestoyaquello.dragdropswiperecyclerview.listener;

/**
 * Stands in for OnItemSwipeListener of DragDropSwipeRecyclerView (not served by the registries).
 */
public interface OnItemSwipeListener<T> {

    enum SwipeDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    /**
     * Returns true when the swipe was handled.
     */
    boolean onItemSwiped(int position, SwipeDirection direction, T item);
}
