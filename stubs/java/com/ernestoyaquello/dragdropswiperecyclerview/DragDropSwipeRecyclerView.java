package com.ernestoyaquello.dragdropswiperecyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemSwipeListener;

import vn.brirebex.ispeed.R;

/**
 * Stands in for DragDropSwipeRecyclerView (com.ernestoyaquello.dragdropswiperecyclerview), which
 * the registries do not serve. Its rows are inflated from the app:item_layout attribute, and a
 * swipe runs through ItemTouchHelper and is reported to the swipe listener.
 */
public class DragDropSwipeRecyclerView extends RecyclerView {

    public enum ListOrientation {
        VERTICAL_LIST_WITH_VERTICAL_DRAGGING(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.UP | ItemTouchHelper.DOWN);

        public enum DirectionFlag {
            LEFT(ItemTouchHelper.LEFT),
            RIGHT(ItemTouchHelper.RIGHT),
            UP(ItemTouchHelper.UP),
            DOWN(ItemTouchHelper.DOWN);

            final int flag;

            DirectionFlag(int flag) {
                this.flag = flag;
            }
        }

        final int swipeFlags;
        final int dragFlags;

        ListOrientation(int swipeFlags, int dragFlags) {
            this.swipeFlags = swipeFlags;
            this.dragFlags = dragFlags;
        }
    }

    private final int itemLayout;
    private int swipeFlags;
    private int dragFlags;
    private OnItemSwipeListener<Object> swipeListener;

    public DragDropSwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragDropSwipeRecyclerView);
        itemLayout = a.getResourceId(R.styleable.DragDropSwipeRecyclerView_item_layout, 0);
        a.recycle();
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder, @NonNull ViewHolder target) {
                // Dragging never moves a row here, unlike the library, which reorders items when
                // they are dragged.
                return false;
            }

            @Override
            public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                if (swipeListener != null && position != NO_POSITION) {
                    Object item = ((DragDropSwipeAdapter<?, ?>) getAdapter()).dataSet.get(position);
                    // The listener's return value is ignored and the row is never removed here;
                    // the library removes the swiped item from its adapter itself unless the
                    // listener returns true.
                    swipeListener.onItemSwiped(position, direction == ItemTouchHelper.LEFT
                            ? OnItemSwipeListener.SwipeDirection.RIGHT_TO_LEFT
                            : OnItemSwipeListener.SwipeDirection.LEFT_TO_RIGHT, item);
                }
            }
        }).attachToRecyclerView(this);
    }

    /**
     * A DragDropSwipeAdapter inflates its rows from this list's item layout.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if (adapter instanceof DragDropSwipeAdapter) {
            ((DragDropSwipeAdapter<?, ?>) adapter).itemLayout = itemLayout;
        }
        super.setAdapter(adapter);
    }

    public void setOrientation(ListOrientation orientation) {
        swipeFlags = orientation.swipeFlags;
        dragFlags = orientation.dragFlags;
    }

    public void disableSwipeDirection(ListOrientation.DirectionFlag direction) {
        swipeFlags &= ~direction.flag;
    }

    public void disableDragDirection(ListOrientation.DirectionFlag direction) {
        dragFlags &= ~direction.flag;
    }

    public void setSwipeListener(OnItemSwipeListener<Object> swipeListener) {
        this.swipeListener = swipeListener;
    }
}
