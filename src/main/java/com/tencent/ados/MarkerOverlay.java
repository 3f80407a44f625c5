/*
 * Places a marker view on a map view at a geo position and manages its anchor, rotation, alpha,
 * animations, info window and long-press dragging. The constructor copies the options, then
 * initView builds and adds the view and attaches the touch listener, after the enter animation
 * ends if there is one. Touches go first to the view's touch listener, which handles drag moves
 * and drag end, and the rest go to a GestureDetector that toggles the info window on tap and
 * starts a drag on long press. The info window is kept at the child index just above the marker
 * view, and its offset is rebuilt whenever rotation or child order changes. The id counter and the
 * default icon are static, so every instance shares them.
 */
package com.tencent.ados;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.tencent.tencentmap.mapsdk.map.MapView;

public final class MarkerOverlay {
	/**
	 * Shared by every instance and only ever incremented, so each lazily assigned id is unique
	 * within the process, such as "Marker1" and then "Marker2".
	 */
	private static int markerCount;
	MapView mapView;
	View markerView;
	private Context context;
	private com.tencent.mapsdk.raster.model._u30e position;
	private String id;
	private Animation showAnimation;
	private Animation hideAnimation;
	private Animation enterAnimation;
	Animation exitAnimation;
	private String title;
	private String snippet;
	private com.tencent.mapsdk.raster.model._u305 icon;
	private boolean draggable;
	private boolean dragging;
	/**
	 * Starts as 25 and becomes pixels in the constructor. During a drag the marker's geo point is
	 * taken this many pixels above the touch point.
	 */
	private int dragOffset;
	/**
	 * When set, the constructor replaces the option position with the CoordinateCorrector result.
	 */
	private boolean correctCoordinates;
	private boolean wasInfoWindowShown;
	/**
	 * anchorX and anchorY are fractions of the measured view size. The defaults (0.5, 1) put the
	 * bottom-centre on the geo point.
	 */
	private float anchorX;
	private float anchorY;
	private boolean animateEnter;
	private Object tag;
	private float rotation;
	private float alpha;
	View infoWindow;
	private GestureDetector gestureDetector;
	/**
	 * Built once on first need and then reused by every marker created without its own icon or
	 * view.
	 */
	private static com.tencent.mapsdk.raster.model._u305 defaultIcon;
	com.tencent.mapsdk.rastercore.d._u310 markerManager;
	com.tencent.mapsdk.rastercore.d._u312 mapProxy;

	/**
	 * Field defaults are set first, then overwritten from the options. The view is built last,
	 * because building it needs the icon, anchor, alpha, rotation and animations.
	 */
	public MarkerOverlay(com.tencent.mapsdk.rastercore.d._u310 markerManager, com.tencent.mapsdk.raster.model._u313 markerOptions) {
		this.showAnimation = null;
		this.hideAnimation = null;
		this.icon = null;
		this.draggable = false;
		this.dragging = false;
		this.dragOffset = 25;
		this.correctCoordinates = false;
		this.wasInfoWindowShown = false;
		this.anchorX = 0.5F;
		this.anchorY = 1.0F;
		this.animateEnter = true;
		this.rotation = 0.0F;
		this.alpha = 1.0F;
		this.markerManager = markerManager;
		this.context = com.tencent.mapsdk.rastercore.d._u310._̅();
		this.mapView = markerManager._̐();
		this.mapProxy = markerManager._̕();
		this.correctCoordinates = markerOptions._̘();
		if (markerOptions._̅() != null) {
			this.position = markerOptions._̅();
			if (this.correctCoordinates) {
				try {
					// The corrected array is used in reverse order. If correction throws, position
					// keeps the uncorrected option value.
					double[] corrected = CoordinateCorrector.correct(markerOptions._̅()._̎(), markerOptions._̅()._̍());
					this.position = new com.tencent.mapsdk.raster.model._u30e(corrected[1], corrected[0]);
				} catch (Exception e) {
				}
			}
		}

		// markerView is still null at this point, so setIcon only records the descriptor and
		// initView builds the image view from it.
		this.setIcon(markerOptions._̐());
		this.markerView = markerOptions._̙();
		this.anchorX = markerOptions._̒();
		this.anchorY = markerOptions._̓();
		this.alpha = markerOptions._̕();
		this.rotation = markerOptions._̔();
		this.animateEnter = markerOptions._̗();
		this.title = markerOptions._̎();
		this.snippet = markerOptions._̍();
		this.draggable = markerOptions._̖();
		// Forces the lazy id to be assigned now, so ids follow construction order.
		this.id = this.getId();
		this.hideAnimation = markerOptions._̞();
		this.showAnimation = markerOptions._̚();
		this.enterAnimation = markerOptions._̜();
		this.exitAnimation = markerOptions._̝();
		this.tag = markerOptions._̟();
		// Converts the density-independent 25 to pixels. For example, density 2.0 gives 50.
		this.dragOffset = (int) (this.dragOffset * this.context.getResources().getDisplayMetrics().density);
		final MarkerOverlay marker = this;
		this.gestureDetector = new GestureDetector(this.context, new GestureDetector.OnGestureListener() {
			// Returning true on down makes the detector's result, which onTouch returns, claim
			// ACTION_DOWN. The view then receives the rest of the gesture.
			public final boolean onDown(MotionEvent event) {
				return true;
			}

			public final void onShowPress(MotionEvent event) {
			}

			public final boolean onSingleTapUp(MotionEvent event) {
				marker.bringToFront();
				// With no object from mapProxy._̐(), a tap toggles the info window. Otherwise that
				// object's result, given a new _u312 wrapping this marker, decides whether the tap
				// is consumed.
				if (mapProxy._̐() == null) {
					if (isInfoWindowShown()) {
						hideInfoWindow();
					} else {
						showInfoWindow();
					}

					return true;
				} else {
					return marker.mapProxy._̐()._̅(new com.tencent.mapsdk.raster.model._u312(marker));
				}
			}

			// When no drag is active, the map view's ancestors are allowed to intercept again and
			// the scroll is left unconsumed.
			public final boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY) {
				if (marker.draggable && marker.dragging) {
					return true;
				} else {
					marker.mapView.requestDisallowInterceptTouchEvent(false);
					return false;
				}
			}

			// Starting a drag hides a shown info window and remembers that it was shown, so the up
			// or cancel handler can restore it. The marker then jumps to the offset point at once.
			public final void onLongPress(MotionEvent event) {
				if (marker.draggable) {
					float x = marker.mapProxy._̎().getX();
					float y = marker.mapProxy._̎().getY();
					marker.dragging = true;
					marker.wasInfoWindowShown = marker.isInfoWindowShown();
					if (marker.wasInfoWindowShown) {
						marker.hideInfoWindow();
					}

					com.tencent.mapsdk.raster.model._u30e newPosition = marker.markerManager._̍()._̅((int) x, (int) (y - marker.dragOffset));
					marker.setPosition(newPosition);
					if (marker.mapProxy._̒() != null) {
						marker.mapProxy._̒()._̎(new com.tencent.mapsdk.raster.model._u312(marker));
					}

				}
			}

			public final boolean onFling(MotionEvent first, MotionEvent current, float velocityX, float velocityY) {
				return false;
			}
		});
		this.initView();
	}

	/**
	 * Open at the lower bound and closed at the upper. So rotation 45 falls to the default
	 * top-edge case, while 135 stays in the first range.
	 */
	private static boolean inRange(float value, float lower, float upper) {
		return value > lower && value <= upper;
	}

	/**
	 * Must run only after the icon and options are set. It measures before setAlpha and
	 * setRotation because the rotation pivot and layout offsets use the measured size.
	 */
	private void initView() {
		if (this.markerView == null) {
			if (this.icon == null) {
				if (defaultIcon == null) {
					defaultIcon = com.tencent.mapsdk.raster.model._u30d._̅();
				}

				this.icon = defaultIcon;
			}

			this.markerView = new ImageView(this.context);
			((ImageView) this.markerView).setImageBitmap(this.icon._̍());
		}

		// A zero MeasureSpec is UNSPECIFIED, so the view takes its natural size, which the anchor
		// maths then reads.
		this.markerView.measure(0, 0);
		this.setAlpha(this.alpha);
		this.setRotation(this.rotation);
		com.tencent.tencentmap.mapsdk.map.MapView.u305 layoutParams = this.createLayoutParams();
		this.mapView.addView(this.markerView, layoutParams);
		final MarkerOverlay marker = this;
		// The touch listener is attached only when the enter animation ends, so the marker ignores
		// touches while it plays.
		if (this.animateEnter && this.enterAnimation != null) {
			this.markerView.clearAnimation();
			this.enterAnimation.setAnimationListener(new AnimationEndListener() {
				public final void onAnimationEnd(Animation animation) {
					marker.enterAnimation.setAnimationListener(null);
					marker.setupTouchListener();
				}
			});
			this.markerView.startAnimation(this.enterAnimation);
		} else {
			this.setupTouchListener();
		}

	}

	/**
	 * Drag move and drag end are handled here before the gesture detector. A move during a drag
	 * returns early, so the detector never treats it as a scroll.
	 */
	private void setupTouchListener() {
		final MarkerOverlay marker = this;
		this.markerView.setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					// ACTION_UP and ACTION_CANCEL both end a drag.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (marker.draggable && marker.dragging) {
							marker.dragging = false;
							marker.bringToFront();
							if (marker.wasInfoWindowShown) {
								marker.showInfoWindow();
								marker.wasInfoWindowShown = false;
							}

							if (marker.mapProxy._̒() != null) {
								marker.mapProxy._̒()._̍(new com.tencent.mapsdk.raster.model._u312(marker));
							}
						}
						break;
					// Each move recomputes the geo point from the current coordinates minus
					// dragOffset and reports it through mapProxy._̒() when that is present.
					case MotionEvent.ACTION_MOVE:
						if (marker.draggable && marker.dragging) {
							float x = marker.mapProxy._̎().getX();
							float y = marker.mapProxy._̎().getY();
							com.tencent.mapsdk.raster.model._u30e newPosition = marker.markerManager._̍()._̅((int) x, (int) (y - marker.dragOffset));
							marker.setPosition(newPosition);
							if (marker.mapProxy._̒() != null) {
								marker.mapProxy._̒()._̅(new com.tencent.mapsdk.raster.model._u312(marker));
							}

							return true;
						}
						break;
				}

				// Events not consumed above, including ACTION_DOWN and up or move outside a drag,
				// go to the detector, whose return value decides consumption.
				return marker.gestureDetector.onTouchEvent(event);
			}
		});
	}

	private com.tencent.tencentmap.mapsdk.map.MapView.u305 createLayoutParams() {
		PointF anchor = this.getAnchorPoint();
		// The negated anchor pixels shift the view so that its anchor point, not its top-left
		// corner, sits on the geo position.
		return new com.tencent.tencentmap.mapsdk.map.MapView.u305(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, this.position, -((int) anchor.x), -((int) anchor.y), 0);
	}

	/**
	 * For a 40x60 measured view with anchor (0.5, 1), this gives (20, 60), and createLayoutParams
	 * turns that into offsets (-20, -60).
	 */
	private PointF getAnchorPoint() {
		PointF anchor = new PointF();
		anchor.x = this.markerView.getMeasuredWidth() * this.anchorX;
		anchor.y = this.markerView.getMeasuredHeight() * this.anchorY;
		return anchor;
	}

	// Offset of the info window from the marker anchor, following the marker's rotation.
	private PointF getInfoWindowPoint() {
		PointF result = new PointF();
		PointF edgePoint;
		// Each range picks the edge midpoint that ends up on top after the view is rotated
		// clockwise about its anchor, so the window sits above the rotated marker.
		if (inRange(this.rotation, 45.0F, 135.0F)) {
			edgePoint = new PointF(0.0F, this.markerView.getMeasuredHeight() * 0.5F);
		} else if (inRange(this.rotation, 135.0F, 225.0F)) {
			edgePoint = new PointF(this.markerView.getMeasuredWidth() * 0.5F, this.markerView.getMeasuredHeight());
		} else if (inRange(this.rotation, 225.0F, 315.0F)) {
			edgePoint = new PointF(this.markerView.getMeasuredWidth(), this.markerView.getMeasuredHeight() * 0.5F);
		} else {
			edgePoint = new PointF(this.markerView.getMeasuredWidth() * 0.5F, 0.0F);
		}

		PointF anchor = this.getAnchorPoint();
		float dx = edgePoint.x - anchor.x;
		float dy = -edgePoint.y + anchor.y;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		// The angle of (dx, dy) is measured clockwise from straight up. For example, a 40x60 view
		// anchored at (0.5, 1) with rotation 0 gives dx 0, dy 60, distance 60 and an offset of
		// (0, -60).
		double angle = Math.atan2(dx, dy);

		// Adding the rotation turns the anchor-to-edge vector with the view. For a 40x60 view with
		// anchor (0.5, 1) at rotation 90, the left edge point (0, 30) gives dx -20, dy 30,
		// distance about 36.06, and an offset of about (30, -20).
		double rotatedAngle = angle + this.rotation / 180.0F * Math.PI;
		result.x = (float) (distance * Math.sin(rotatedAngle));
		result.y = -((float) (distance * Math.cos(rotatedAngle)));
		return result;
	}

	/**
	 * Does nothing when no window is attached. Otherwise the window is detached and re-added with
	 * fresh offsets, so a changed rotation or marker index is picked up.
	 */
	private void updateInfoWindowPosition() {
		if (this.isInfoWindowShown()) {
			this.infoWindow.clearAnimation();
			this.mapView.removeView(this.infoWindow);
			PointF offset = this.getInfoWindowPoint();
			com.tencent.tencentmap.mapsdk.map.MapView.u305 layoutParams = new com.tencent.tencentmap.mapsdk.map.MapView.u305(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, this.position, (int) offset.x, (int) offset.y,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			int markerIndex = this.mapView.indexOfChild(this.markerView);
			// The info window is inserted directly above the marker view so that it draws over it.
			this.mapView.addView(this.infoWindow, markerIndex + 1, layoutParams);
		}

	}

	/**
	 * Two markers are equal only when their ids match. The hash check is a quick reject, since
	 * hashCode comes from the same id.
	 */
	public final boolean equals(Object other) {
		if (other == null) {
			return false;
		} else if (!(other instanceof MarkerOverlay)) {
			return false;
		} else if (other.hashCode() != this.hashCode()) {
			return false;
		} else if (!((MarkerOverlay) other).getId().equals(this.getId())) {
			return false;
		} else {
			return true;
		}
	}

	public final int hashCode() {
		return this.getId().hashCode();
	}

	/**
	 * With an exit animation, the touch listener is cleared first so no gesture starts during the
	 * exit, and the views are removed only when it ends.
	 */
	public final void remove() {
		if (this.exitAnimation != null) {
			final MarkerOverlay marker = this;
			this.exitAnimation.setAnimationListener(new AnimationEndListener() {
				public final void onAnimationEnd(Animation animation) {
					// onAnimationEnd is dispatched during drawing, so the view removal is posted
					// to run after the current pass.
					new Handler().post(new Runnable() {
						public final void run() {
							marker.mapView.removeView(marker.markerView);
							marker.mapView.removeView(marker.infoWindow);
							marker.exitAnimation.setAnimationListener(null);
						}
					});
				}
			});
			this.markerView.setOnTouchListener(null);
			this.markerView.clearAnimation();
			this.markerView.startAnimation(this.exitAnimation);
		} else {
			this.mapView.removeView(this.markerView);
			this.mapView.removeView(this.infoWindow);
		}

	}

	@SuppressLint({"NewApi"})
	public final void setRotation(float rotation) {
		// Values from -360 upward map into [0, 360). For example, -90 becomes 270 and 450 becomes
		// 90, so the inRange checks see a normalised angle.
		rotation = (rotation + 360.0F) % 360.0F;
		// Before Honeycomb there is no View.setRotation, so a zero-length RotateAnimation with
		// fill-after holds the view at the new angle, pivoting on the anchor fractions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			RotateAnimation animation = new RotateAnimation(this.rotation, rotation, Animation.RELATIVE_TO_SELF, this.anchorX, Animation.RELATIVE_TO_SELF, this.anchorY);
			animation.setFillAfter(true);
			animation.setDuration(0L);
			this.markerView.clearAnimation();
			this.markerView.startAnimation(animation);
		} else {
			PointF anchor = this.getAnchorPoint();
			this.markerView.setPivotX(anchor.x);
			this.markerView.setPivotY(anchor.y);
			this.markerView.setRotation(rotation);
		}

		this.rotation = rotation;
		this.updateInfoWindowPosition();
	}

	/**
	 * Only an ImageView marker shows the icon. After the bitmap changes, the view is re-measured
	 * and its layout params rebuilt, because the anchor offsets depend on the measured size.
	 */
	public final void setIcon(com.tencent.mapsdk.raster.model._u305 iconDescriptor) {
		this.icon = iconDescriptor;
		if (this.markerView != null && this.markerView instanceof ImageView) {
			((ImageView) this.markerView).setImageBitmap(this.icon._̍());
			this.markerView.measure(0, 0);
			com.tencent.tencentmap.mapsdk.map.MapView.u305 layoutParams = this.createLayoutParams();
			this.markerView.setLayoutParams(layoutParams);
		}

	}

	/**
	 * Expects markerView to have the MapView.u305 params set by initView. The info window's params
	 * get the same point, so it follows the marker.
	 */
	public final void setPosition(com.tencent.mapsdk.raster.model._u30e geoPoint) {
		this.position = geoPoint;
		MapView.u305 markerParams = (MapView.u305) markerView.getLayoutParams();
		markerParams._̅(geoPoint);
		mapView._̅(markerView);
		if (this.infoWindow != null) {
			markerParams = (MapView.u305) infoWindow.getLayoutParams();
			markerParams._̅(geoPoint);
			this.mapView._̅(infoWindow);
		}

	}

	public final void setAlpha(float alpha) {
		// Clamped to [0, 1]. For example, 1.5 becomes 1 and -0.2 becomes 0.
		if (alpha < 0.0F) {
			alpha = 0.0F;
		} else if (alpha > 1.0F) {
			alpha = 1.0F;
		}

		// Before Honeycomb, a zero-length AlphaAnimation with fill-after, from the old alpha to
		// the new one, stands in for View.setAlpha.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlphaAnimation animation = new AlphaAnimation(this.alpha, alpha);
			animation.setFillAfter(true);
			animation.setDuration(0L);
			this.markerView.clearAnimation();
			this.markerView.startAnimation(animation);
		} else {
			this.markerView.setAlpha(alpha);
		}

		this.alpha = alpha;
	}

	public final boolean isInfoWindowShown() {
		// The window counts as shown only while it has a parent, so a window still playing its
		// hide animation is shown until the posted removal runs.
		return this.infoWindow != null && this.infoWindow.getParent() != null;
	}

	public final void showInfoWindow() {
		if (!this.isInfoWindowShown()) {
			// When mapProxy._̔() yields no view, or is absent, a default InfoWindow built from the
			// snippet and title is used.
			if (this.mapProxy._̔() != null) {
				com.tencent.mapsdk.raster.model._u312 markerHandle = new com.tencent.mapsdk.raster.model._u312(this);
				this.infoWindow = this.mapProxy._̔()._̅(markerHandle);
				if (this.infoWindow == null) {
					this.infoWindow = new InfoWindow(this.context, this.snippet, this.title);
				}
			} else {
				this.infoWindow = new InfoWindow(this.context, this.snippet, this.title);
			}

			PointF offset = this.getInfoWindowPoint();
			com.tencent.tencentmap.mapsdk.map.MapView.u305 layoutParams = new com.tencent.tencentmap.mapsdk.map.MapView.u305(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, this.position, (int) offset.x, (int) offset.y,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			int markerIndex = this.mapView.indexOfChild(this.markerView);
			this.mapView.addView(this.infoWindow, markerIndex + 1, layoutParams);
			Animation animation;
			if (this.showAnimation != null) {
				animation = this.showAnimation;
			} else {
				// Without a custom show animation, the window grows from 0 to 1.1 over 150 ms,
				// then scales by 0.9 over the next 100 ms, pivoting on its bottom centre. The set
				// does not share an interpolator, so each step keeps its own.
				AnimationSet set = new AnimationSet(false);
				animation = set;
				ScaleAnimation growAnimation = new ScaleAnimation(0.0F, 1.1F, 0.0F, 1.1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1.0F);
				growAnimation.setDuration(150L);
				growAnimation.setInterpolator(new AccelerateInterpolator());
				ScaleAnimation settleAnimation = new ScaleAnimation(1.0F, 0.9F, 1.0F, 0.9F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1.0F);
				settleAnimation.setDuration(100L);
				settleAnimation.setInterpolator(new DecelerateInterpolator());
				settleAnimation.setStartOffset(150L);
				set.addAnimation(growAnimation);
				set.addAnimation(settleAnimation);
			}

			final MarkerOverlay marker = this;
			this.infoWindow.startAnimation(animation);
			this.infoWindow.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View view) {
					if (marker.mapProxy._̓() != null) {
						marker.mapProxy._̓()._̅(new com.tencent.mapsdk.raster.model._u312(marker));
					}

				}
			});
		}
	}

	public final void hideInfoWindow() {
		if (this.isInfoWindowShown()) {
			this.infoWindow.clearAnimation();
			Animation animation;
			if (this.hideAnimation != null) {
				animation = this.hideAnimation;
			} else {
				// The default hide fades out and shrinks to the bottom centre over 100 ms, with
				// one shared accelerating interpolator.
				AnimationSet set = new AnimationSet(true);
				animation = set;
				set.setInterpolator(new AccelerateInterpolator());
				set.addAnimation(new AlphaAnimation(1.0F, 0.0F));
				ScaleAnimation shrinkAnimation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1.0F);
				set.addAnimation(shrinkAnimation);
				set.setDuration(100L);
			}

			final MarkerOverlay marker = this;
			animation.setAnimationListener(new AnimationEndListener() {
				public final void onAnimationEnd(Animation ended) {
					// The view is removed, and the object from _̔() is given the handle and view
					// before infoWindow is cleared, so that call still sees the window.
					new Handler().post(new Runnable() {
						public final void run() {
							marker.mapView.removeView(marker.infoWindow);
							if (marker.mapProxy._̔() != null) {
								marker.markerManager._̕()._̔()
										._̅(new com.tencent.mapsdk.raster.model._u312(MarkerOverlay.this), marker.infoWindow);
							}

							marker.infoWindow = null;
						}
					});
				}
			});
			this.infoWindow.startAnimation(animation);
		}
	}

	/**
	 * Lazily takes the next value of the shared counter. Once assigned, the id never changes,
	 * which keeps equals and hashCode stable.
	 */
	public final String getId() {
		if (this.id == null) {
			++markerCount;
			this.id = "Marker" + markerCount;
		}

		return this.id;
	}

	/**
	 * Removing and re-adding puts the marker view last among the map's children, so it draws on
	 * top. The info window is then re-inserted just after it.
	 */
	public final void bringToFront() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			this.markerView.clearAnimation();
		}

		this.mapView.removeView(this.markerView);
		this.mapView.addView(this.markerView);
		this.updateInfoWindowPosition();
	}

}
