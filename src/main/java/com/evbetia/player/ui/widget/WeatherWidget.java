/*
 * Builds and refreshes a weather display inside the widget's presenter view, either as a V1 layout
 * (a title row and a text block) or as one of several V2 layouts chosen by the model's widget
 * format key. updateItemView is the entry point: it builds the view tree when weatherText is null,
 * and once the model reports load complete it pushes the condition image, location icon and text
 * into the views held in fields. The V2 builders each combine a today block, a condition block
 * and, for most formats, a strip of per-day forecast cards. Those cards are parsed from the
 * model's cached weather response, or generated when that yields nothing. View references and the
 * forecastIcons list are set while building and read while updating, and cleanupExistingViews and
 * destroy clear them.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.WeatherWidgetModel;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.weather.ForecastDataHelper;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.Objects;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Widget that displays weather information with support for both V1 (legacy) and V2 widget types.
 * @see WidgetBase
 */
public class WeatherWidget extends WidgetBase<WeatherWidgetModel> {
    /* Public Types */
    /**
     * Enum to define the type of forecast layout to use
     */
    public enum ForecastDayType {
        /**
         * Horizontal tall: same width, greater height
         */
        HORIZONTAL_TALL,
        /**
         * Horizontal semi-tall: same width, intermediate height
         */
        HORIZONTAL_SEMI_TALL,
        /**
         * Horizontal wide: smaller width, same height
         */
        HORIZONTAL_WIDE,
        /**
         * Vertical wide: wide width, smaller height
         */
        VERTICAL_WIDE
    }

    /* Private Fields */
    // Common fields for both widget types
    private IContainerView weatherView;
    /**
     * Doubles as the built-once flag in updateItemView. Only initializeV1Views assigns it, so in
     * the V1 path the tree is built once, while in every V2 path it stays null and the whole
     * layout is rebuilt on each update. In V1 it is created detached, and
     * updateLayoutForConfiguration attaches or detaches it from weatherView.
     */
    private ITextView weatherText;
    
    /**
     * Location icon that displays the weather marker
     */
    private IFileImageView locationIcon;
    
    /**
     * Condition icon that displays the weather condition
     */
    private IFileImageView todayConditionImage;
    
    /**
     * List of forecast icons for dynamic cleanup
     */
    private final List<IFileImageView> forecastIcons = new ArrayList<>();

    // Fields for V1 widget
    private ITextView weatherTitle;
    
    // Cache for layout optimization
    private boolean currentShowForecast = false;
    /**
     * Last-seen configuration values. Only updateLayoutForConfiguration writes them, by comparing
     * them with the incoming weather entry, and destroy resets them to false and 0.
     */
    private boolean currentShowCurrentDate = false;
    private int currentForecastDays = 0;

    /* Public Methods */
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateItemView(ModelUpdateInfo<? extends WeatherWidgetModel> updateInfo) {
        super.updateItemView(updateInfo);
        
        WeatherWidgetModel model = getModel();
        ScaleTransform scale = model.getModelScale();

        // A null weatherText means no V1 tree exists yet. This is true on the first update, after
        // destroy, and on every V2 update, so V2 layouts are rebuilt from the current model each
        // time.
        if (weatherText == null) {
            // Initialize UI structure based on widget version
            if (isV2Widget(model)) {
                // The V2 path first empties the presenter view, so the old tree is removed before
                // the new one for the current format key is added.
                selectV2WidgetSize(model, scale);
            } else {
                initializeV1Views(model, scale);
            }
        }
        
        // Content is pushed only after loading completes. Before that, the views show only what
        // the builders put in them from the model at build time.
        if (model.isLoadComplete()) {
            // Content is updated before the V1 layout pass, so weatherText already holds the
            // entry's text when updateLayoutForConfiguration decides whether to attach it.
            WeatherWidgetModel.WeatherEntry weatherData = model.getWeatherContent();
            
            // Update content based on widget version
            updateWeatherContent(weatherData, model, scale);
            
            // Update layout based on configuration (optimized)
            if (!isV2Widget(model)) {
                // Only V1 goes through the attach and detach step, because weatherText exists only
                // in the V1 tree.
                updateLayoutForConfiguration(weatherData, model);
            }
        }
    }

    /**
     * Checks if this is a V2 weather widget.
     * 
     * @param model the widget model to check
     * @return true if this is a V2 weather widget
     */
    private boolean isV2Widget(WeatherWidgetModel model) {
        // Objects.equals tolerates a null objectType, which compares unequal and so selects the V1
        // layout.
        return Objects.equals(model.objectType, "::WeatherV2PlayerVO");
    }

    /**
     * Initializes the UI views for V1 weather widget with basic structure.
     * 
     * @param model the widget model containing configuration
     * @param scale the model scale for proper sizing calculations
     */
    private void initializeV1Views(WeatherWidgetModel model, ScaleTransform scale) {
        // Create common text options for both title and content
        ITextView.TextViewOptions textOptions = new ITextView.TextViewOptions(false, 4, model.getModelScale());
        
        // Create main container
        IContainerView presenterView = getPresenterView();
        // V1 tree: a centered VBox that holds an HBox title row with the condition image and the
        // multi-line title. weatherText is created below but is not added to any container here.
        weatherView = Platform.UI.createVBox(presenterView);
        weatherView.setDimensions(-2, -2);
        weatherView.setPositionAlign(IView.Alignment.CENTER);
        presenterView.addView(weatherView);

        IBoxView titleView = Platform.UI.createHBox(presenterView);
        titleView.setAlign(IView.Alignment.CENTER_LEFT);
        titleView.setDimensions(-2, -2);
        weatherView.addView(titleView);
        
        // Created with no source. updateWeatherContent later loads the entry's titleImagePath into
        // it at 96 units scaled by the model transform.
        todayConditionImage = Platform.UI.createFileImageView(presenterView, null);
        todayConditionImage.setDimensions(scale.sx(96), scale.sy(96));
        titleView.addView(todayConditionImage);
        
        // Create and configure title text view
        weatherTitle = Platform.UI.createTextDisplay(presenterView, textOptions);
        // Multi-line is needed because updateWeatherTitle joins location, date and temperature
        // with newline characters.
        weatherTitle.setSingleLine(false); // PERMITIR MÚLTIPLAS LINHAS
        weatherTitle.setTextFormat(
                getModel().getRoot().getPlayer().getFontManager(), 
                model.getTitleFormat(), 
                getModel().getRoot().isFontSupportEnabled(), 
                false, 
                false
        );
        // The title uses the model's title format, while weatherText below uses the text format.
        // Both share the same textOptions built from the model scale.
        weatherTitle.setTextAlign(ITextView.TextAlignment.LEFT);

        // Configurar padding e espaçamento especificamente para o título
        weatherTitle.setPadding(6, 0, 0, 0);
        weatherTitle.setLineSpacing(1.0f);
        weatherTitle.setDimensions(-2, -2);
        titleView.addView(weatherTitle);


        // Left unattached on purpose. updateLayoutForConfiguration adds it to weatherView only
        // when the entry has non-empty textContent, and removes it again when that text becomes
        // empty.
        weatherText = Platform.UI.createTextDisplay(presenterView, textOptions);
        weatherText.setSingleLine(false);
        weatherText.setTextFormat(
                getModel().getRoot().getPlayer().getFontManager(), 
                model.getTextFormat(), 
                getModel().getRoot().isFontSupportEnabled(), 
                false, 
                true
        );

        weatherText.setTextAlign(ITextView.TextAlignment.LEFT);
        weatherText.setPadding(0, 20, 0, 0);
        weatherText.setDimensions(-2, -2); // altura wrap_content
        weatherText.setLineSpacingExtra(15.0f);
    }

    /**
     * Selects the appropriate V2 widget size based on widgetFormatKey.
     * This method clears any existing views and creates the specific layout for the selected size.
     */
    private void selectV2WidgetSize(WeatherWidgetModel model, ScaleTransform scale) {
        // Clear existing views to ensure clean state
        cleanupExistingViews();
        
        // Create common text options for both title and content
        ITextView.TextViewOptions textOptions = new ITextView.TextViewOptions(true, 4, model.getModelScale());
        
        // The model's width and height are truncated to int before any layout math, so a width of
        // 1919.6 is treated as 1919. All the fractions in the builders derive from these two
        // values.
        int widgetWidth = (int) model.width;
        int widgetHeight = (int) model.height;
        // The key must be non-null, because a Java string switch on null throws
        // NullPointerException.
        String widgetFormatKey = model.getWidgetFormatKey();
        
        // Mapear o formato do widget para os tamanhos correspondentes
        switch (widgetFormatKey) {
            // Each case builds a complete tree into the presenter that was just cleared. A key
            // that matches no case builds nothing, so the widget stays empty for that update.
            case "verticalFull":
                createV2VerticalFullSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "verticalHalf":
                createV2VerticalHalfSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "verticalQuarter":
                createV2VerticalQuarterSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "verticalEighth":
                createV2VerticalEighthSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "horizontalFull":
                createV2HorizontalFullSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "horizontalHalf":
                createV2HorizontalHalfSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "horizontalTicker":
                createV2HorizontalTicker(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "horizontalQuarter":
                createV2HorizontalQuarterSize(model, textOptions, widgetWidth, widgetHeight);
                break;
            case "horizontalEighth":
                createV2HorizontalEighthSize(model, textOptions, widgetWidth, widgetHeight);
                break;
        }
    }

    /**
     * horizontalFull: with forecast, a VBox whose top three fifths hold today and condition side
     * by side, each half the width, above a forecast strip in the bottom two fifths. Without
     * forecast, one HBox with the two halves at full height.
     */
    private void createV2HorizontalFullSize(WeatherWidgetModel model, ITextView.TextViewOptions textOptions, int widgetWidth, int widgetHeight) {
        IContainerView presenterView = getPresenterView();
        float forecastOffset;
        boolean isShowForecast = model.isShowForecast();
        
        // Create main container
        if (isShowForecast) {
            weatherView = Platform.UI.createVBox(presenterView);
        } else {
            weatherView = Platform.UI.createHBox(presenterView);
        }
        weatherView.setDimensions(-1, -1);
        presenterView.addView(weatherView);
        // forecastOffset becomes the text scale of the forecast cards: 1.4 for exactly 3 days, 1.3
        // for any other count, and 0 when the forecast is hidden and no strip is built.
        if (!isShowForecast) forecastOffset = 0.0f;
        else if (model.getForecastDays() == 3) forecastOffset = 1.4f;
        else forecastOffset = 1.3f;
        float adaptiveScalingFactor = 1.5f;

        IBoxView topContainer = Platform.UI.createHBox(presenterView);
        // Height split 3:2 when the forecast shows. For a 1080-high widget the top row is 1080 / 5
        // * 3 = 648 and the forecast strip below is 1080 / 5 * 2 = 432.
        topContainer.setDimensions(widgetWidth, isShowForecast ? (float) widgetHeight / 5 * 3 : widgetHeight);
        topContainer.setPositionAlign(isShowForecast ? IView.Alignment.TOP_CENTER : IView.Alignment.CENTER);
        weatherView.addView(topContainer);
        
        // Today's weather information
        IBoxView todayContainer = Platform.UI.createHBox(presenterView);
        // Today and condition each take half the width, for example 960 of 1920, and are scaled by
        // 1.5 through adaptiveScalingFactor.
        todayContainer.setDimensions(widgetWidth / 2f, -1);
        todayContainer.setAlign(IView.Alignment.CENTER);
        todayContainer.addView(getTodayView((1f * adaptiveScalingFactor), model, textOptions));
        topContainer.addView(todayContainer);
        
        // Weather condition
        IBoxView conditionContainer = Platform.UI.createHBox(presenterView);
        conditionContainer.setDimensions(widgetWidth / 2f, -1);
        conditionContainer.setAlign(IView.Alignment.CENTER);
        conditionContainer.addView(getConditionView((1f * adaptiveScalingFactor), model, textOptions));
        topContainer.addView(conditionContainer);
        // Forecast section
        if (isShowForecast) {
            IBoxView forecastContainer = Platform.UI.createHBox(presenterView);
            forecastContainer.setDimensions(widgetWidth, (float) widgetHeight / 5 * 2);
            forecastContainer.setPositionAlign(IView.Alignment.BOTTOM_CENTER);
            // Use individual layout method for each forecast day with correct size for horizontal full
            IBoxView forecastView = getForecastView(widgetWidth, ((float) widgetHeight / 5 * 2), forecastOffset, model, ForecastDayType.HORIZONTAL_SEMI_TALL, textOptions, "horizontalFull");
            forecastContainer.addView(forecastView);
            weatherView.addView(forecastContainer);
        }
    }

    /**
     * horizontalHalf: a today block, a spacer and a condition block across the top, with a
     * forecast strip of wide cards below when enabled. Width is divided into fifteenths.
     */
    private void createV2HorizontalHalfSize(WeatherWidgetModel model, ITextView.TextViewOptions textOptions, int widgetWidth, int widgetHeight) {
        IContainerView presenterView = getPresenterView();
        boolean isShowForecast = model.isShowForecast();
        
        // Create main container
        if (isShowForecast) {
            weatherView = Platform.UI.createVBox(presenterView);
        } else {
            weatherView = Platform.UI.createHBox(presenterView);
        }
        weatherView.setDimensions(-1, -1);
        presenterView.addView(weatherView);
        // Text scale 1.0 with forecast and 1.3 without, so today and condition grow when they have
        // the full height.
        float adaptiveScalingFactor = isShowForecast ? 1.0f : 1.3f;

        IBoxView topContainer = Platform.UI.createHBox(presenterView);
        topContainer.setDimensions(widgetWidth, isShowForecast ? (float) widgetHeight / 5 * 3 : widgetHeight);
        topContainer.setPositionAlign(IView.Alignment.CENTER);
        weatherView.addView(topContainer);
        
        // Today's weather information
        IBoxView todayContainer = Platform.UI.createHBox(presenterView);
        // Fifteenths add up to the full width in both cases: with forecast 4 + 7 + 4, without 7 +
        // 1 + 7. For a 1500-wide widget that gives 400/700/400 or 700/100/700.
        todayContainer.setDimensions((isShowForecast ? ((float) widgetWidth / 15) * 4 : ((float) widgetWidth / 15) * 7), -1);
        todayContainer.setAlign(IView.Alignment.CENTER);
        // padding using set margins
        todayContainer.setMargins(0, isShowForecast ? 20 : 0, 0, 0);
        todayContainer.addView(getTodayView((1f * adaptiveScalingFactor), model, textOptions));
        
        topContainer.addView(todayContainer);
        
        // Spacer
        IBoxView blankSpace = Platform.UI.createHBox(presenterView);
        blankSpace.setDimensions(isShowForecast ? ((float) widgetWidth / 15) * 7 : ((float) widgetWidth / 15), -1);
        topContainer.addView(blankSpace);
        
        // Weather condition
        IBoxView conditionContainer = Platform.UI.createHBox(presenterView);
        conditionContainer.setDimensions((isShowForecast ? ((float) widgetWidth / 15) * 4 : ((float) widgetWidth / 15) * 7), -1);
        conditionContainer.setAlign(IView.Alignment.CENTER);
        // padding using set margins
        conditionContainer.setMargins(0, isShowForecast ? 20 : 0, 0, 0);
        conditionContainer.addView(getConditionView((1f * adaptiveScalingFactor), model, textOptions));
        topContainer.addView(conditionContainer);
        
        // Forecast section
        if (isShowForecast) {
            IBoxView forecastContainer = Platform.UI.createHBox(presenterView);
            forecastContainer.setDimensions(widgetWidth, (float) widgetHeight / 5 * 2);
            forecastContainer.setPositionAlign(IView.Alignment.BOTTOM_CENTER);
            // Use individual layout method for each forecast day with correct size for horizontal half
            IBoxView forecastView = getForecastView(widgetWidth, ((float) widgetHeight / 5 * 2), adaptiveScalingFactor, model, ForecastDayType.HORIZONTAL_WIDE, textOptions, "horizontalHalf");
            forecastContainer.addView(forecastView);
            weatherView.addView(forecastContainer);
        }
    }

    /**
     * horizontalTicker: a single HBox row of today, condition and, when enabled, the forecast
     * strip at full widget height. Text scale 0.7 and forecast scale 0.8 apply whether or not the
     * forecast shows.
     */
    private void createV2HorizontalTicker(WeatherWidgetModel model, ITextView.TextViewOptions textOptions, int widgetWidth, int widgetHeight) {
        IContainerView presenterView = getPresenterView();
        float forecastOffset;
        float adaptiveScalingFactor;
        boolean isShowForecast = model.isShowForecast();
        int totalDays = model.getForecastDays();
        
        // Create main container
        weatherView = Platform.UI.createHBox(presenterView);
        weatherView.setDimensions(-1, -1);
        presenterView.addView(weatherView);
        if (isShowForecast) forecastOffset = 0.8f;
        else forecastOffset = 0.8f;
        if (isShowForecast) adaptiveScalingFactor = 0.7f;
        else adaptiveScalingFactor = 0.7f;
        // Today's weather information
        IBoxView todayContainer = Platform.UI.createHBox(presenterView);
        float todayContainerWidth;
        // Widths are in eighths. With forecast and 3 days, today and condition take 1/8 each; with
        // any other count, 1.5/8 each. Without forecast they take half each. For 1600 wide: 200,
        // 300 or 800.
        if (isShowForecast) {
            if (totalDays == 3) {
                todayContainerWidth = (float) widgetWidth / 8;
            } else {
                todayContainerWidth = (float) widgetWidth / 8 * 1.5f;
            }
        } else {
            todayContainerWidth = (float) widgetWidth / 2;
        }
        todayContainer.setDimensions(todayContainerWidth, -1);
        todayContainer.setAlign(IView.Alignment.CENTER);
        todayContainer.addView(getTodayView((1f * adaptiveScalingFactor), model, textOptions));
        weatherView.addView(todayContainer);
        
        // Weather condition
        IBoxView conditionContainer = Platform.UI.createHBox(presenterView);
        float conditionContainerWidth;
        if (isShowForecast) {
            if (totalDays == 3) {
                conditionContainerWidth = (float) widgetWidth / 8;
            } else {
                conditionContainerWidth = (float) widgetWidth / 8 * 1.5f;
            }
        } else {
            conditionContainerWidth = (float) widgetWidth / 2;
        }
        
        conditionContainer.setDimensions(conditionContainerWidth, -1);
        conditionContainer.setAlign(IView.Alignment.CENTER);
        conditionContainer.addView(getConditionView((1f * adaptiveScalingFactor), model, textOptions));
        weatherView.addView(conditionContainer);
        
        // Forecast section
        if (isShowForecast) {
            // Create simple layout for ticker with forecast
            IBoxView forecastContainer = Platform.UI.createHBox(presenterView);
            float forecastContainerWidth;
            float forecastDayWidth;
            // The forecast takes what remains: 3/4 for 3 days (1200 of 1600) or 5/8 otherwise
            // (1000 of 1600). So today + condition + forecast always sum to the full width.
            if (totalDays == 3) {
                forecastContainerWidth = ((float) widgetWidth / 4 * 3);
                forecastDayWidth = ((float) widgetWidth / 4 * 3);
            } else {
                forecastContainerWidth = ((float) widgetWidth / 8 * 5);
                forecastDayWidth = ((float) widgetWidth / 8 * 5);
            }
            forecastContainer.setDimensions(forecastContainerWidth, widgetHeight);
            forecastContainer.setPositionAlign(IView.Alignment.CENTER);
            // The "horizontalTicker" key keeps the semi-tall cards unsplit and without the date
            // line, even when the model shows the current date.
            IBoxView forecastView = getForecastView(forecastDayWidth, widgetHeight, forecastOffset, model, ForecastDayType.HORIZONTAL_SEMI_TALL, textOptions, "horizontalTicker");
            forecastContainer.addView(forecastView);
            weatherView.addView(forecastContainer);
        }
    }

    /**
     * horizontalQuarter: with forecast, a narrow column (today above condition) beside a forecast
     * strip, in thirteenths of the width. Without forecast, today and condition sit side by side
     * at half width each.
     */
    private void createV2HorizontalQuarterSize(WeatherWidgetModel model, ITextView.TextViewOptions textOptions, int widgetWidth, int widgetHeight) {
        IContainerView presenterView = getPresenterView();
        float forecastOffset;
        float adaptiveScalingFactor;
        boolean isShowForecast = model.isShowForecast();
        int totalDays = model.getForecastDays();
        
        // Create main container
        weatherView = Platform.UI.createHBox(presenterView);
        weatherView.setDimensions(-1, -1);
        presenterView.addView(weatherView);
        if (isShowForecast) adaptiveScalingFactor = 0.75f;
        else adaptiveScalingFactor = 1.2f;
        if (isShowForecast) forecastOffset = 0.8f;
        else forecastOffset = 0.8f;

        // First row: Today's weather and condition
        IBoxView todayContainer = Platform.UI.createHBox(presenterView);
        // With forecast, today and condition each get 4/13 of the width and half the height; for
        // 1300 × 200 that is 400 × 100. Without forecast they get half the width, for example 650.
        float todayContainerWidth = (isShowForecast ? ((float) widgetWidth / 13 * 4) : (float) widgetWidth / 2);
        float todayContainerHeight = (isShowForecast ? (float) widgetHeight / 2 : -1);
        todayContainer.setDimensions(todayContainerWidth, todayContainerHeight);
        todayContainer.setAlign(IView.Alignment.CENTER);
        todayContainer.addView(getTodayView((1f * adaptiveScalingFactor), model, textOptions));

        // Weather condition for first row
        IBoxView conditionContainer = Platform.UI.createHBox(presenterView);
        float conditionContainerWidth = (isShowForecast ? ((float) widgetWidth / 13 * 4) : (float) widgetWidth / 2);
        float conditionContainerHeight = (isShowForecast ? (float) widgetHeight / 2 : -1);
        conditionContainer.setDimensions(conditionContainerWidth, conditionContainerHeight);
        conditionContainer.setAlign(IView.Alignment.CENTER);
        conditionContainer.addView(getConditionView((1f * adaptiveScalingFactor), model, textOptions));
        
        // Add to first row
        if (isShowForecast) {
            // The column is 4/13 wide for 3 days and 3/13 otherwise. The forecast strip gets the
            // remaining 9/13 or 10/13, so for 1300 wide: 400 + 900 or 300 + 1000.
            IBoxView todayConditionContainer = Platform.UI.createVBox(presenterView);
            float todayConditionContainerWidth = (totalDays == 3 ? ((float) widgetWidth / 13 * 4) : ((float) widgetWidth / 13 * 3));
            todayConditionContainer.setDimensions(todayConditionContainerWidth, -1);
            todayConditionContainer.setAlign(IView.Alignment.CENTER);
            todayConditionContainer.addView(todayContainer);
            todayConditionContainer.addView(conditionContainer);
            // padding 0,0,0,0
            todayConditionContainer.setPadding(0, 0, 0, 0);
            weatherView.addView(todayConditionContainer);
        } else {
            weatherView.addView(todayContainer);
            weatherView.addView(conditionContainer);
        }
        
        // Forecast section
        if (isShowForecast) {
            IBoxView forecastContainer = Platform.UI.createHBox(presenterView);
            float forecastContainerWidth = (totalDays == 3 ? ((float) widgetWidth / 13 * 9) : ((float) widgetWidth / 13 * 10));
            float forecastContainerHeight = (float) widgetHeight;
            forecastContainer.setDimensions(forecastContainerWidth, forecastContainerHeight);
            forecastContainer.setPositionAlign(IView.Alignment.CENTER);
            float forecastDayWidth = (totalDays == 3 ? ((float) widgetWidth / 13 * 9) : ((float) widgetWidth / 13 * 10));
            float forecastDayHeight = (float) widgetHeight;
            // Exactly 3 days use semi-tall cards; any other count uses tall cards. The key is not
            // "horizontalFull", so neither card type shows dates.
            IBoxView forecastView = getForecastView(forecastDayWidth, forecastDayHeight, forecastOffset, model, totalDays == 3 ? ForecastDayType.HORIZONTAL_SEMI_TALL : ForecastDayType.HORIZONTAL_TALL, textOptions, "horizontalQuarter");
            forecastContainer.addView(forecastView);
            weatherView.addView(forecastContainer);
        }
    }

    /**
     * horizontalEighth: today and condition side by side at half width each, scaled by 0.7. No
     * forecast strip is built here, whatever the model's forecast setting.
     */
    private void createV2HorizontalEighthSize(WeatherWidgetModel model, ITextView.TextViewOptions textOptions, int widgetWidth, int widgetHeight) {
        IContainerView presenterView = getPresenterView();
        float adaptiveScalingFactor;
        
        // Create main container
        weatherView = Platform.UI.createHBox(presenterView);
        weatherView.setDimensions(-1, -1);
        presenterView.addView(weatherView);
        adaptiveScalingFactor = 0.7f;

        // Today's weather information
        IBoxView todayContainer = Platform.UI.createHBox(presenterView);
        todayContainer.setDimensions((float) widgetWidth / 2, -1);
        todayContainer.setAlign(IView.Alignment.CENTER);
        todayContainer.addView(getTodayView((1f * adaptiveScalingFactor), model, textOptions));
        
        // Weather condition
        IBoxView conditionContainer = Platform.UI.createHBox(presenterView);
        conditionContainer.setDimensions((float) widgetWidth / 2, -1);
        conditionContainer.setAlign(IView.Alignment.CENTER);
        conditionContainer.addView(getConditionView((1f * adaptiveScalingFactor), model, textOptions));
        weatherView.addView(todayContainer);
        weatherView.addView(conditionContainer);

    }

    /**
     * verticalFull: a VBox with today and condition on top and a vertical forecast stack below
     * when enabled. Height is split in twenty-firsts, and the text scales are fixed at 1.8 for the
     * top and 1.6 for the forecast.
     */
    private void createV2VerticalFullSize(WeatherWidgetModel model, ITextView.TextViewOptions textOptions, int widgetWidth, int widgetHeight) {
        IContainerView presenterView = getPresenterView();
        float forecastOffset;
        float adaptiveScalingFactor;
        boolean isShowForecast = model.isShowForecast();
        
        // Create main container
        weatherView = Platform.UI.createVBox(presenterView);
        weatherView.setDimensions(-1, -1);
        presenterView.addView(weatherView);
        forecastOffset = 1.6f;
        adaptiveScalingFactor = 1.8f;

        // With forecast, the top box is an HBox, so today and condition sit side by side at half
        // width. Without forecast it is a VBox, and they stack at full width and half height each.
        IBoxView topContainer;
        if (isShowForecast) {
            topContainer = Platform.UI.createHBox(presenterView);
        } else {
            topContainer = Platform.UI.createVBox(presenterView);
        }
        // Height is split 6:15 with forecast. For 2100 high, the top is 2100 / 21 * 6 = 600 and
        // the forecast is 1500. Without forecast the top takes the full height.
        topContainer.setDimensions(widgetWidth, isShowForecast ? (float) widgetHeight / 21 * 6 : widgetHeight);
        topContainer.setPositionAlign(IView.Alignment.CENTER);
        weatherView.addView(topContainer);
        
        // Today's weather information
        IBoxView todayContainer = Platform.UI.createHBox(presenterView);
        todayContainer.setDimensions(isShowForecast ? (float) widgetWidth / 2 : widgetWidth, isShowForecast ? (float) widgetHeight / 21 * 6 : (float) widgetHeight / 2);
        todayContainer.setAlign(IView.Alignment.CENTER);
        todayContainer.addView(getTodayView((1f * adaptiveScalingFactor), model, textOptions));
        topContainer.addView(todayContainer);
        
        // Weather condition
        IBoxView conditionContainer = Platform.UI.createHBox(presenterView);
        conditionContainer.setDimensions(isShowForecast ? (float) widgetWidth / 2 : widgetWidth, isShowForecast ? (float) widgetHeight / 21 * 6 : (float) widgetHeight / 2);
        conditionContainer.setAlign(IView.Alignment.CENTER);
        conditionContainer.addView(getConditionView((1f * adaptiveScalingFactor), model, textOptions));
        topContainer.addView(conditionContainer);
        
        // Forecast section
        if (isShowForecast) {
            IBoxView forecastContainer = Platform.UI.createVBox(presenterView);
            forecastContainer.setDimensions(widgetWidth, (float) widgetHeight / 21 * 15);
            forecastContainer.setPositionAlign(IView.Alignment.CENTER);
            // forecastOffset (1.6) goes straight in as the card text scale, and VERTICAL_WIDE
            // stacks one full-width card per day.
            IBoxView forecastView = getForecastView(widgetWidth, (float) widgetHeight / 21 * 15, forecastOffset, model, ForecastDayType.VERTICAL_WIDE, textOptions, "verticalFull");
            forecastContainer.addView(forecastView);
            weatherView.addView(forecastContainer);
        }
    }

    /**
     * verticalHalf: the same structure as verticalFull, but height is split in nineteenths, with a
     * top margin of 5 and text scale 1.0 with forecast or 1.8 without.
     */
    private void createV2VerticalHalfSize(WeatherWidgetModel model, ITextView.TextViewOptions textOptions, int widgetWidth, int widgetHeight) {
        IContainerView presenterView = getPresenterView();
        float forecastOffset;
        float adaptiveScalingFactor;
        boolean isShowForecast = model.isShowForecast();
        
        // Create main container
        weatherView = Platform.UI.createVBox(presenterView);
        weatherView.setDimensions(-1, -1);
        presenterView.addView(weatherView);
        if (isShowForecast) forecastOffset = 1.2f;
        else forecastOffset = 1.2f;
        if (isShowForecast) adaptiveScalingFactor = 1.0f;
        else adaptiveScalingFactor = 1.8f;
        IBoxView topContainer;
        if (isShowForecast) {
            topContainer = Platform.UI.createHBox(presenterView);
        } else {
            topContainer = Platform.UI.createVBox(presenterView);
        }
        // The top box is 4/19 of the height minus 5, which offsets its 5-unit margin. For 1900
        // high that is 395, while the today and condition boxes inside are sized to the full 400,
        // and the forecast gets 15/19 = 1500.
        topContainer.setDimensions(widgetWidth, isShowForecast ? ((float) widgetHeight / 19 * 4) - 5 : widgetHeight);
        topContainer.setPositionAlign(IView.Alignment.CENTER);
        // padding using set margins
        topContainer.setMargins(0, 5, 0, 0);
        weatherView.addView(topContainer);
        // Today's weather information
        IBoxView todayContainer = Platform.UI.createHBox(presenterView);
        todayContainer.setDimensions(isShowForecast ? (float) widgetWidth / 2 : widgetWidth, isShowForecast ? (float) widgetHeight / 19 * 4 : (float) widgetHeight / 2);
        todayContainer.setAlign(IView.Alignment.CENTER);
        todayContainer.addView(getTodayView((1f * adaptiveScalingFactor), model, textOptions));
        topContainer.addView(todayContainer);
        
        // Weather condition
        IBoxView conditionContainer = Platform.UI.createHBox(presenterView);
        conditionContainer.setDimensions(isShowForecast ? (float) widgetWidth / 2 : widgetWidth, isShowForecast ? (float) widgetHeight / 19 * 4 : (float) widgetHeight / 2);
        conditionContainer.setAlign(IView.Alignment.CENTER);
        conditionContainer.addView(getConditionView((1f * adaptiveScalingFactor), model, textOptions));
        conditionContainer.setPadding(0, 0, 0, 0);
        topContainer.addView(conditionContainer);
        // Forecast section
        if (isShowForecast) {
            IBoxView forecastContainer = Platform.UI.createVBox(presenterView);
            forecastContainer.setDimensions(widgetWidth, (float) widgetHeight / 19 * 15);
            forecastContainer.setPositionAlign(IView.Alignment.CENTER);
            // The card text scale is forecastOffset × adaptiveScalingFactor. With forecast shown
            // that is 1.2 × 1.0 = 1.2.
            IBoxView forecastView = getForecastView(widgetWidth, 15f * ((float) widgetHeight / 19), (forecastOffset * adaptiveScalingFactor), model, ForecastDayType.VERTICAL_WIDE, textOptions, "verticalHalf");
            forecastContainer.addView(forecastView);
            weatherView.addView(forecastContainer);
        }
    }

    /**
     * verticalQuarter: identical to verticalHalf in structure, fractions and factors. Only the key
     * string differs, and getForecastView compares that key only against "horizontalFull", so the
     * output matches.
     */
    private void createV2VerticalQuarterSize(WeatherWidgetModel model, ITextView.TextViewOptions textOptions, int widgetWidth, int widgetHeight) {
        IContainerView presenterView = getPresenterView();
        float forecastOffset;
        float adaptiveScalingFactor;
        boolean isShowForecast = model.isShowForecast();
        
        // Create main container
        weatherView = Platform.UI.createVBox(presenterView);
        weatherView.setDimensions(-1, -1);
        presenterView.addView(weatherView);
        if (isShowForecast) forecastOffset = 1.2f;
        else forecastOffset = 1.2f;
        if (isShowForecast) adaptiveScalingFactor = 1.0f;
        else adaptiveScalingFactor = 1.8f;

        // Top section: Today's weather and condition
        IBoxView topContainer;
        if (isShowForecast) {
            topContainer = Platform.UI.createHBox(presenterView);
        } else {
            topContainer = Platform.UI.createVBox(presenterView);
        }
        topContainer.setDimensions(widgetWidth, isShowForecast ? ((float) widgetHeight / 19 * 4) - 5 : widgetHeight);
        topContainer.setPositionAlign(IView.Alignment.CENTER);
        // padding using set margins
        topContainer.setMargins(0, 5, 0, 0);
        weatherView.addView(topContainer);

        // Today's weather information
        IBoxView todayContainer = Platform.UI.createHBox(presenterView);
        todayContainer.setDimensions(isShowForecast ? (float) widgetWidth / 2 : widgetWidth, isShowForecast ? (float) widgetHeight / 19 * 4 : (float) widgetHeight / 2);
        todayContainer.setAlign(IView.Alignment.CENTER);
        todayContainer.addView(getTodayView((1f * adaptiveScalingFactor), model, textOptions));
        topContainer.addView(todayContainer);
        
        // Weather condition
        IBoxView conditionContainer = Platform.UI.createHBox(presenterView);
        conditionContainer.setDimensions(isShowForecast ? (float) widgetWidth / 2 : widgetWidth, isShowForecast ? (float) widgetHeight / 19 * 4 : (float) widgetHeight / 2);
        conditionContainer.setAlign(IView.Alignment.CENTER);
        conditionContainer.addView(getConditionView((1f * adaptiveScalingFactor), model, textOptions));
        // remove padding
        conditionContainer.setPadding(0, 0, 0, 0);
        topContainer.addView(conditionContainer);
        // Forecast section
        if (isShowForecast) {
            IBoxView forecastContainer = Platform.UI.createVBox(presenterView);
            forecastContainer.setDimensions(widgetWidth, (float) widgetHeight / 19 * 15);
            forecastContainer.setPositionAlign(IView.Alignment.CENTER);
            IBoxView forecastView = getForecastView(widgetWidth, 15f * ((float) widgetHeight / 19), (forecastOffset * adaptiveScalingFactor), model, ForecastDayType.VERTICAL_WIDE, textOptions, "verticalQuarter");
            forecastContainer.addView(forecastView);
            weatherView.addView(forecastContainer);
        }
    }

    /**
     * verticalEighth: today stacked over condition, each taking half the height at full width,
     * with text scale 0.8 and no forecast section.
     */
    private void createV2VerticalEighthSize(WeatherWidgetModel model, ITextView.TextViewOptions textOptions, int widgetWidth, int widgetHeight) {
        IContainerView presenterView = getPresenterView();
        float adaptiveScalingFactor;
        
        // Create main container
        weatherView = Platform.UI.createVBox(presenterView);
        weatherView.setDimensions(-1, -1);
        presenterView.addView(weatherView);
        adaptiveScalingFactor = 0.8f;

        // top
        IBoxView topContainer = Platform.UI.createVBox(presenterView);
        topContainer.setDimensions(widgetWidth, widgetHeight);
        topContainer.setPositionAlign(IView.Alignment.CENTER);
        weatherView.addView(topContainer);
        
        // Today's weather information
        IBoxView todayContainer = Platform.UI.createHBox(presenterView);
        todayContainer.setDimensions(widgetWidth, (float) widgetHeight / 2);
        todayContainer.setAlign(IView.Alignment.CENTER);
        todayContainer.addView(getTodayView((1f * adaptiveScalingFactor), model, textOptions));
        topContainer.addView(todayContainer);
        
        // Weather condition
        IBoxView conditionContainer = Platform.UI.createHBox(presenterView);
        conditionContainer.setDimensions(widgetWidth, (float) widgetHeight / 2);
        conditionContainer.setAlign(IView.Alignment.CENTER);
        conditionContainer.addView(getConditionView((1f * adaptiveScalingFactor), model, textOptions));
        topContainer.addView(conditionContainer);

    }

    /**
     * Builds the today block: a row with the location icon and the city label, the current
     * temperature, and optionally today's date. All sizes are multiples of the model's text or
     * title font size times textScale. It reads the model's weather content and location without
     * null checks, so both must be present when a V2 layout is built.
     */
    private IBoxView getTodayView(float textScale, WeatherWidgetModel model, ITextView.TextViewOptions textOptions) {
        IContainerView presenterView = getPresenterView();
        IBoxView todayContainer = Platform.UI.createVBox(presenterView);
        todayContainer.setDimensions(-2, -2);
        todayContainer.setAlign(IView.Alignment.CENTER_LEFT);

        IBoxView citySection = Platform.UI.createHBox(presenterView);
        citySection.setDimensions(-2, -2);
        citySection.setAlign(IView.Alignment.CENTER_LEFT);
        // Reassigns the shared field each time it is called. updateWeatherContent loads the
        // location image into whichever icon was created last.
        locationIcon = Platform.UI.createFileImageView(presenterView, null);
        // The icon size follows the text font. With fontSize 20 and textScale 1.5, it is 20 × 2.8
        // × 1.5 = 84 in both directions.
        float iconSize = model.getTextFormat().fontSize * (2.8f * textScale);
        locationIcon.setDimensions(iconSize, iconSize);
        locationIcon.setPositionAlign(IView.Alignment.CENTER);
        citySection.addView(locationIcon);
        ITextView titleCity = Platform.UI.createTextDisplay(presenterView, textOptions);
        titleCity.setSingleLine(true);
        // Working on a clone keeps the scaled size from changing the model's own title format,
        // which other views also read.
        TextFormatData cityFormat = model.getTitleFormat().clone();
        cityFormat.fontSize = cityFormat.fontSize * (textScale * 1.8f);
        titleCity.setTextFormat(model.getRoot().getPlayer().getFontManager(), cityFormat, model.getRoot().isFontSupportEnabled(), true, false);
        titleCity.setTextAlign(ITextView.TextAlignment.LEFT);
        titleCity.setDimensions(-2, -2);
        titleCity.setContent(model.getLocation().getLabel());
        citySection.addView(titleCity);
        todayContainer.addView(citySection);
        
        // Current temperature
        String temperatureInfo = extractTemperatureInfo(model.getWeatherContent().titleContent);
        // The temperature line comes from the first titleContent line that contains a degree sign.
        // When there is none the row is left out, and the block holds only the city row and the
        // optional date.
        if (!temperatureInfo.isEmpty()) {
            TextFormatData todayTemperatureTextFormat = model.getTextFormat().clone();
            // The temperature is the largest text in the block: 5.4 × textScale times the text
            // font, so 20 × 5.4 × 1.5 = 162, and it is forced to bold.
            todayTemperatureTextFormat.fontSize = todayTemperatureTextFormat.fontSize * (5.4f * textScale);
            todayTemperatureTextFormat.fontWeight = "bold";
            ITextView todayTemperature = Platform.UI.createTextDisplay(presenterView, textOptions);
            todayTemperature.setSingleLine(true);
            todayTemperature.setTextFormat(model.getRoot().getPlayer().getFontManager(), todayTemperatureTextFormat, model.getRoot().isFontSupportEnabled(), true, false);
            todayTemperature.setTextAlign(ITextView.TextAlignment.LEFT);
            todayTemperature.setDimensions(-2, -2);
            todayTemperature.setContent(temperatureInfo);
            todayContainer.addView(todayTemperature);
        }
        if (model.isShowCurrentDate()) {
            // The date is formatted from the device clock in the default locale at build time.
            // Because V2 layouts are rebuilt on every update, it changes only when an update
            // arrives.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d, MMM", Locale.getDefault());
            ITextView titleDate = Platform.UI.createTextDisplay(presenterView, textOptions);
            titleDate.setSingleLine(true);
            TextFormatData titleDateFormat = model.getTitleFormat().clone();
            titleDateFormat.fontSize = titleDateFormat.fontSize * (textScale * 1.8f);
            titleDate.setTextFormat(model.getRoot().getPlayer().getFontManager(), titleDateFormat, model.getRoot().isFontSupportEnabled(), true, false);
            titleDate.setTextAlign(ITextView.TextAlignment.LEFT);
            titleDate.setDimensions(-2, -2);
            titleDate.setContent(dateFormat.format(new Date()));
            todayContainer.addView(titleDate);
        }
        return todayContainer;
    }

    /**
     * Builds the condition block: a large icon above the condition text, both centered. The icon
     * is stored in todayConditionImage so that updateWeatherContent can load the entry's image
     * into it later.
     */
    private IContainerView getConditionView(float textScale, WeatherWidgetModel model, ITextView.TextViewOptions textOptions) {
        IContainerView presenterView = getPresenterView();
        IBoxView conditionContainer = Platform.UI.createVBox(presenterView);
        conditionContainer.setDimensions(-2, -1);
        conditionContainer.setAlign(IView.Alignment.CENTER);
        // Like locationIcon, the field points to the icon from the most recent call only.
        todayConditionImage = Platform.UI.createFileImageView(presenterView, null);
        // The condition icon is the largest element: the text font × 9 × textScale, for example 20
        // × 9 × 1.5 = 270.
        float conditionIconSize = model.getTextFormat().fontSize * (9f * textScale);
        todayConditionImage.setDimensions(conditionIconSize, conditionIconSize);
        todayConditionImage.setPositionAlign(IView.Alignment.CENTER);
        conditionContainer.addView(todayConditionImage);
        ITextView conditionText = Platform.UI.createTextDisplay(presenterView, textOptions);
        // The condition string is set directly from the weather content. Its font is the text
        // format scaled by 1.8 × textScale.
        conditionText.setContent(model.getWeatherContent().condition);
        conditionText.setSingleLine(true);
        TextFormatData conditionFormat = model.getTextFormat().clone();
        conditionFormat.fontSize = conditionFormat.fontSize * (1.8f * textScale);
        conditionText.setTextFormat(model.getRoot().getPlayer().getFontManager(), conditionFormat, model.getRoot().isFontSupportEnabled(), true, false);
        conditionText.setTextAlign(ITextView.TextAlignment.CENTER);
        conditionText.setDimensions(-2, -2);
        conditionText.setPositionAlign(IView.Alignment.CENTER);
        conditionContainer.addView(conditionText);
        return conditionContainer;
    }

    /**
     * Lays out one card per forecast day inside a box of the given size. Horizontal types share
     * the width across the cards, and VERTICAL_WIDE shares the height. widgetType matters only
     * where it is compared with "horizontalFull" to enable the card date and the split.
     */
    private IBoxView getForecastView(float width, float height, float textScale, WeatherWidgetModel model, ForecastDayType forecastDayType, ITextView.TextViewOptions textOptions, String widgetType) {
        IContainerView presenterView = getPresenterView();
        IBoxView forecastView = Platform.UI.createHBox(presenterView);
        forecastView.setDimensions(width, height);
        forecastView.setAlign(IView.Alignment.CENTER);
        forecastView.setPositionAlign(IView.Alignment.CENTER);
        forecastView.setPadding(7, 7, 7, 7);

        // Get forecast data once instead of calling for each day
        List<ForecastDataHelper.ForecastDay> forecastDays = parseForecastData(model.getWeatherContent(), model);
        // totalDays comes from the model, while the list length depends on the entry's
        // forecastDays. Card sizes are always computed with totalDays, even when fewer cards are
        // built.
        int totalDays = model.getForecastDays();
        float finalChildWidth = 0f;
        float finalChildHeight = 0f;
        // A 14-unit gap is reserved before, between and after the cards. For width 1920, height
        // 432 and 3 days: (1920 − 14 × 4) / 3 ≈ 621.3 wide and 432 − 28 = 404 high. With totalDays
        // 0 the float division gives infinity, but the loop builds no cards.
        float gap = 14f;
        switch (forecastDayType) {
            case HORIZONTAL_WIDE:
            case HORIZONTAL_TALL:
            case HORIZONTAL_SEMI_TALL:
                finalChildWidth = (width - gap * (totalDays + 1)) / totalDays;
                finalChildHeight = height - gap * 2;
                break;
            case VERTICAL_WIDE:
                // VERTICAL_WIDE returns a new VBox that carries only a 7-unit margin. The size,
                // alignment and padding set above stay on the replaced HBox. Each card is then
                // width − 28 wide and (height − 14 × (n + 1)) / n high, for example (1371.4 − 84)
                // / 5 ≈ 257.5.
                forecastView = Platform.UI.createVBox(presenterView);
                forecastView.setMargins(0, 7, 0, 0);
                finalChildWidth = width - gap * 2;
                finalChildHeight = (height - gap * (totalDays + 1)) / totalDays;
                break;
        }

        // totalDays comes from the model, while the list was parsed from the entry's forecastDays.
        // The loop stops at the end of the list when it holds fewer than totalDays items.
        for (int i = 0; i < totalDays && i < forecastDays.size(); i++) {
            IBoxView dayView = null;
            
            switch (forecastDayType) {
                case HORIZONTAL_WIDE:
                    dayView = getHorizontalWideForecastDayView(
                            finalChildWidth, finalChildHeight, textScale, totalDays, textOptions, forecastDays.get(i));
                    break;
                case HORIZONTAL_TALL:
                    // Tall cards get the date line only for the "horizontalFull" key with the date
                    // enabled. The same rule applies to semi-tall cards below.
                    dayView = getHorizontalTallForecastDayView(
                            finalChildWidth, finalChildHeight, textScale,
                            model.isShowCurrentDate() && Objects.equals(widgetType, "horizontalFull"),
                            totalDays, textOptions, forecastDays.get(i)
                    );
                    break;
                case HORIZONTAL_SEMI_TALL:
                    dayView = getHorizontalSemiTallForecastDayView(
                            finalChildWidth, finalChildHeight, textScale,
                            model.isShowCurrentDate() && Objects.equals(widgetType, "horizontalFull"),
                            Objects.equals(widgetType, "horizontalFull"),
                            totalDays, textOptions, forecastDays.get(i)
                    );
                    break;
                case VERTICAL_WIDE:
                    dayView = getVerticalWideForecastDayView(
                            finalChildWidth, finalChildHeight, textScale, totalDays, textOptions, forecastDays.get(i));
                    break;
            }
            forecastView.addView(dayView);
        }
        return forecastView;
    }

    /**
     * Wide card: an HBox whose left 40% holds the three-letter day name and whose right 60% holds
     * the temperature and icon side by side.
     */
    private IBoxView getHorizontalWideForecastDayView(float width,
            float height,
            float textScale,
            int totalDays,
            ITextView.TextViewOptions textOptions,
            ForecastDataHelper.ForecastDay forecastDay) {
        IContainerView presenterView = getPresenterView();

        IBoxView dayContainer = Platform.UI.createHBox(presenterView);
        dayContainer.setDimensions(width, height);
        dayContainer.setMargins(7, 0, 7, 0);
        // All four card types use the same rounded background color constant with a corner radius
        // of 10.
        dayContainer.setRoundedBackgroundColor(0x1AFFFFFF, 10);
        dayContainer.setAlign(IView.Alignment.CENTER);
        IBoxView leftContainer = Platform.UI.createVBox(presenterView);
        leftContainer.setDimensions(width / 10 * 4, height);
        leftContainer.setAlign(IView.Alignment.CENTER);
        dayContainer.addView(leftContainer);
        IBoxView rightContainer = Platform.UI.createVBox(presenterView);
        rightContainer.setDimensions(width / 10 * 6, height);
        rightContainer.setAlign(IView.Alignment.CENTER);
        dayContainer.addView(rightContainer);
        ITextView dayText = Platform.UI.createTextDisplay(presenterView, textOptions);
        // The day name is cut to its first three characters, so every forecast day must have a
        // name at least three characters long, or substring throws.
        dayText.setContent(forecastDay.dayName.substring(0, 3));
        dayText.setSingleLine(true);
        TextFormatData dayFormat = getModel().getTextFormat().clone();
        // Card fonts shrink when there are more days: the day name uses 1.8 for 3 days and 1.6
        // otherwise, and the temperature below uses 2 or 1.7. Both are multiplied by textScale.
        dayFormat.fontSize = dayFormat.fontSize * ((totalDays == 3 ? 1.8f : 1.6f) * textScale);
        dayText.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dayFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        dayText.setTextAlign(ITextView.TextAlignment.CENTER);
        dayText.setDimensions(-1, -2);
        leftContainer.addView(dayText);

        // Add temperature and weather icon
        IBoxView tempIconContainer = Platform.UI.createHBox(presenterView);
        tempIconContainer.setDimensions(-1, -2);
        tempIconContainer.setAlign(IView.Alignment.CENTER);
        
        // Add temperature text
        ITextView temperatureText = Platform.UI.createTextDisplay(presenterView, textOptions);
        String tempText = formatTemperatureForForecast(forecastDay);
        temperatureText.setContent(tempText);
        TextFormatData temperatureFormat = getModel().getTextFormat().clone();
        temperatureFormat.fontSize = temperatureFormat.fontSize * ((totalDays == 3 ? 2f : 1.7f) * textScale);
        temperatureText.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), temperatureFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        temperatureText.setTextAlign(ITextView.TextAlignment.CENTER);
        temperatureText.setDimensions(-2, -2);
        tempIconContainer.addView(temperatureText);
        
        // Add weather icon
        IFileImageView iconView = Platform.UI.createFileImageView(presenterView, null);
        float iconSize = getModel().getTextFormat().fontSize * (4.7f * textScale);
        iconView.setDimensions(iconSize, iconSize);
        // The icon view is sized and tracked even when no cached path resolves. In that case it
        // stays blank, as happens for every generated day, whose icon URL is null.
        String cachedIconPath = getCachedIconPath(forecastDay.iconUrl);
        if (cachedIconPath != null) {
            iconView.loadImage(cachedIconPath, (int) iconSize, (int) iconSize, true);
        }
        // Tracking every forecast icon lets clearForecastIcons destroy them during cleanup, a
        // rebuild or destroy.
        forecastIcons.add(iconView);
        tempIconContainer.addView(iconView);
        
        rightContainer.addView(tempIconContainer);
        return dayContainer;
    }

    /**
     * Tall card: a vertical stack of the optional date, the day name, and the temperature above
     * the icon, all centered in one rounded box.
     */
    private IBoxView getHorizontalTallForecastDayView(float width,
            float height,
            float textScale,
            boolean isShowCurrentDate,
            int totalDays,
            ITextView.TextViewOptions textOptions,
            ForecastDataHelper.ForecastDay forecastDay) {
        IContainerView presenterView = getPresenterView();

        IBoxView dayContainer = Platform.UI.createVBox(presenterView);
        dayContainer.setDimensions(width, height);
        dayContainer.setMargins(7, 0, 7, 0);
        dayContainer.setRoundedBackgroundColor(0x1AFFFFFF, 10);
        dayContainer.setAlign(IView.Alignment.CENTER);
        if (isShowCurrentDate) {
            ITextView dateText = Platform.UI.createTextDisplay(presenterView, textOptions);
            dateText.setContent(forecastDay.date);
            dateText.setSingleLine(true);
            TextFormatData dateFormat = getModel().getTextFormat().clone();
            dateFormat.fontSize = dateFormat.fontSize * textScale;
            dateText.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dateFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
            dateText.setTextAlign(ITextView.TextAlignment.CENTER);
            dateText.setDimensions(-1, -2);
            dayContainer.addView(dateText);
        }
        ITextView dayText = Platform.UI.createTextDisplay(presenterView, textOptions);
        dayText.setContent(forecastDay.dayName.substring(0, 3));
        dayText.setSingleLine(true);
        TextFormatData dayFormat = getModel().getTextFormat().clone();
        dayFormat.fontSize = dayFormat.fontSize * ((totalDays == 3 ? 1.8f : 1.6f) * textScale);
        dayText.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dayFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        dayText.setTextAlign(ITextView.TextAlignment.CENTER);
        dayText.setDimensions(-1, -2);
        dayContainer.addView(dayText);

        // Add temperature and weather icon
        IBoxView tempIconContainer = Platform.UI.createVBox(presenterView);
        tempIconContainer.setDimensions(-1, -2);
        tempIconContainer.setAlign(IView.Alignment.CENTER);

        // Add temperature text
        ITextView temperatureText = Platform.UI.createTextDisplay(presenterView, textOptions);
        String tempText = formatTemperatureForForecast(forecastDay);
        temperatureText.setContent(tempText);
        TextFormatData temperatureFormat = getModel().getTextFormat().clone();
        temperatureFormat.fontSize = temperatureFormat.fontSize * ((totalDays == 3 ? 2f : 1.7f) * textScale);
        temperatureText.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), temperatureFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        temperatureText.setTextAlign(ITextView.TextAlignment.CENTER);
        temperatureText.setDimensions(-2, -2);
        tempIconContainer.addView(temperatureText);

        // Add weather icon
        IFileImageView iconView = Platform.UI.createFileImageView(presenterView, null);
        float iconSize = getModel().getTextFormat().fontSize * (4.7f * textScale);
        iconView.setDimensions(iconSize, iconSize);
        String cachedIconPath = getCachedIconPath(forecastDay.iconUrl);
        if (cachedIconPath != null) {
            iconView.loadImage(cachedIconPath, (int) iconSize, (int) iconSize, true);
        }
        forecastIcons.add(iconView);
        tempIconContainer.addView(iconView);
        
        dayContainer.addView(tempIconContainer);
        
        return dayContainer;
    }

    /**
     * Semi-tall card: the same content as the tall card, but the temperature and icon sit side by
     * side. When shouldSplit is true, the date and day name go in a top box and the temperature
     * row in a bottom box.
     */
    private IBoxView getHorizontalSemiTallForecastDayView(float width,
            float height,
            float textScale,
            boolean isShowCurrentDate,
            boolean shouldSplit,
            int totalDays,
            ITextView.TextViewOptions textOptions,
            ForecastDataHelper.ForecastDay forecastDay) {
        IContainerView presenterView = getPresenterView();

        IBoxView dayContainer = Platform.UI.createVBox(presenterView);
        dayContainer.setDimensions(width, height);
        dayContainer.setMargins(7, 0, 7, 0);
        dayContainer.setRoundedBackgroundColor(0x1AFFFFFF, 10);
        dayContainer.setAlign(IView.Alignment.CENTER);
        IBoxView topContainer = null, bottomContainer = null;
        
        if (shouldSplit) {
            topContainer = Platform.UI.createVBox(presenterView);
            // The split is even for 3 days and 45/55 otherwise. For a 404-high card that is
            // 202/202, or 181.8 on top and 222.2 below.
            topContainer.setDimensions(width, (totalDays == 3 ? height / 2 : height / 10 * 4.5f));
            topContainer.setAlign(IView.Alignment.CENTER);
            dayContainer.addView(topContainer);
            bottomContainer = Platform.UI.createVBox(presenterView);
            bottomContainer.setDimensions(width, (totalDays == 3 ? height / 2 : height / 10 * 5.5f));
            bottomContainer.setAlign(IView.Alignment.CENTER);
            dayContainer.addView(bottomContainer);
        }
        
        if (isShowCurrentDate) {
            ITextView dateText = Platform.UI.createTextDisplay(presenterView, textOptions);
            dateText.setContent(forecastDay.date);
            dateText.setSingleLine(true);
            TextFormatData dateFormat = getModel().getTextFormat().clone();
            dateFormat.fontSize = dateFormat.fontSize * textScale;
            dateText.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dateFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
            dateText.setTextAlign(ITextView.TextAlignment.CENTER);
            dateText.setDimensions(-1, -2);
            // topContainer is non-null only when shouldSplit is true, which is why each placement
            // checks the same flag that created it.
            if (shouldSplit) topContainer.addView(dateText);
            else dayContainer.addView(dateText);
        }
        
        ITextView dayText = Platform.UI.createTextDisplay(presenterView, textOptions);
        dayText.setContent(forecastDay.dayName.substring(0, 3));
        dayText.setSingleLine(true);
        TextFormatData dayFormat = getModel().getTextFormat().clone();
        dayFormat.fontSize = dayFormat.fontSize * ((totalDays == 3 ? 1.8f : 1.6f) * textScale);
        dayText.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dayFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        dayText.setTextAlign(ITextView.TextAlignment.CENTER);
        dayText.setDimensions(-1, -2);
        if (shouldSplit) {
            topContainer.addView(dayText);
        } else {
            dayContainer.addView(dayText);
        }
        
        // Add temperature and weather icon
        IBoxView tempIconContainer = Platform.UI.createHBox(presenterView);
        tempIconContainer.setDimensions(-1, -2);
        tempIconContainer.setAlign(IView.Alignment.CENTER);
        
        // Add temperature text
        ITextView temperatureText = Platform.UI.createTextDisplay(presenterView, textOptions);
        String tempText = formatTemperatureForForecast(forecastDay);
        temperatureText.setContent(tempText);
        TextFormatData temperatureFormat = getModel().getTextFormat().clone();
        temperatureFormat.fontSize = temperatureFormat.fontSize * ((totalDays == 3 ? 2f : 1.7f) * textScale);
        temperatureText.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), temperatureFormat, getModel().getRoot().isFontSupportEnabled(), false, false);
        temperatureText.setTextAlign(ITextView.TextAlignment.CENTER);
        temperatureText.setDimensions(-2, -2);
        tempIconContainer.addView(temperatureText);
        
        // Add weather icon
        IFileImageView iconView = Platform.UI.createFileImageView(presenterView, null);
        float iconSize = getModel().getTextFormat().fontSize * (4.7f * textScale);
        iconView.setDimensions(iconSize, iconSize);
        String cachedIconPath = getCachedIconPath(forecastDay.iconUrl);
        if (cachedIconPath != null) {
            iconView.loadImage(cachedIconPath, (int) iconSize, (int) iconSize, true);
        }
        forecastIcons.add(iconView);
        tempIconContainer.addView(iconView);

        // The temperature row goes in the bottom half when split, otherwise it is appended
        // directly under the day name.
        if (shouldSplit) bottomContainer.addView(tempIconContainer);
        else dayContainer.addView(tempIconContainer);
        
        return dayContainer;
    }

    /**
     * Vertical wide card: an HBox split into halves, with the day name on the left and the
     * temperature and icon on the right. Its icon factor is 4.5 instead of the 4.7 used by
     * horizontal cards.
     */
    private IBoxView getVerticalWideForecastDayView(float width,
            float height,
            float textScale,
            int totalDays,
            ITextView.TextViewOptions textOptions,
            ForecastDataHelper.ForecastDay forecastDay) {
        IContainerView presenterView = getPresenterView();

        IBoxView dayContainer = Platform.UI.createHBox(presenterView);
        dayContainer.setDimensions(width, height);
        dayContainer.setMargins(14, 7, 14, 7);
        dayContainer.setRoundedBackgroundColor(0x1AFFFFFF, 10);
        dayContainer.setAlign(IView.Alignment.CENTER);
        IBoxView leftContainer = Platform.UI.createHBox(presenterView);
        leftContainer.setDimensions(width / 2, height);
        leftContainer.setAlign(IView.Alignment.CENTER);
        dayContainer.addView(leftContainer);
        IBoxView rightContainer = Platform.UI.createHBox(presenterView);
        rightContainer.setDimensions(width / 2, height);
        rightContainer.setAlign(IView.Alignment.CENTER);
        dayContainer.addView(rightContainer);
        ITextView dayText = Platform.UI.createTextDisplay(presenterView, textOptions);
        dayText.setContent(forecastDay.dayName.substring(0, 3));
        dayText.setSingleLine(true);
        TextFormatData dayFormat = getModel().getTextFormat().clone();
        dayFormat.fontSize = dayFormat.fontSize * ((totalDays == 3 ? 1.8f : 1.6f) * textScale);
        dayText.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), dayFormat, getModel().getRoot().isFontSupportEnabled(), true, true);
        dayText.setTextAlign(ITextView.TextAlignment.CENTER);
        dayText.setMargins(0, 5, 0, 0);
        dayText.setDimensions(-1, -1);
        leftContainer.addView(dayText);
        
        // Add temperature and weather icon
        IBoxView tempIconContainer = Platform.UI.createHBox(presenterView);
        tempIconContainer.setDimensions(-1, -1);
        tempIconContainer.setAlign(IView.Alignment.CENTER);
        
        // Add temperature text
        ITextView temperatureText = Platform.UI.createTextDisplay(presenterView, textOptions);
        String tempText = formatTemperatureForForecast(forecastDay);
        temperatureText.setContent(tempText);
        TextFormatData temperatureFormat = getModel().getTextFormat().clone();
        temperatureFormat.fontSize = temperatureFormat.fontSize * ((totalDays == 3 ? 2f : 1.7f) * textScale);
        temperatureText.setTextFormat(getModel().getRoot().getPlayer().getFontManager(), temperatureFormat, getModel().getRoot().isFontSupportEnabled(), true, true);
        temperatureText.setTextAlign(ITextView.TextAlignment.CENTER);
        temperatureText.setMargins(0, 5, 0, 0);
        temperatureText.setDimensions(-2, -1);
        tempIconContainer.addView(temperatureText);
        
        // Add weather icon
        IFileImageView iconView = Platform.UI.createFileImageView(presenterView, null);
        float iconSize = getModel().getTextFormat().fontSize * (4.5f * textScale);
        iconView.setDimensions(iconSize, iconSize);
        String cachedIconPath = getCachedIconPath(forecastDay.iconUrl);
        if (cachedIconPath != null) {
            iconView.loadImage(cachedIconPath, (int) iconSize, (int) iconSize, true);
        }
        forecastIcons.add(iconView);
        tempIconContainer.addView(iconView);
        
        rightContainer.addView(tempIconContainer);
        return dayContainer;
    }

    /**
     * Updates the weather content based on widget version.
     */
    private void updateWeatherContent(WeatherWidgetModel.WeatherEntry weatherData, WeatherWidgetModel model, ScaleTransform scale) {
        // Update weather condition image
        if (todayConditionImage != null && weatherData.titleImagePath != null) {
            // 96x96 scaled
            todayConditionImage.loadImage(weatherData.titleImagePath, scale.sxCeil(96), scale.syCeil(96), true);
        }
        
        // Update location icon
        logDebug("Location icon URL from weatherData: " + weatherData.locationIconUrl);
        // locationIcon is assigned only by getTodayView, so this step runs only for V2 layouts. In
        // V1 the field stays null.
        if (locationIcon != null && weatherData.locationIconUrl != null) {
            logDebug("Location icon cached path: " + weatherData.locationIconUrl);
            // 80% of the scaled 24 units, with a floor of 16. With sx(24) = 24 that gives (int)
            // 19.2 = 19, and with sx(24) = 12 it gives 9, which is raised to 16.
            int iconSize = Math.max((int) (scale.sx(24) * 0.8f), 16); // 80% of scaled 24px, minimum of 16px
            logDebug("Loading location icon with size: " + iconSize);
            locationIcon.loadImage(weatherData.locationIconUrl, iconSize, iconSize, true);
            TextFormatData cityFormat = model.getTitleFormat().clone();
            // The marker is tinted from the title format's text color, so it matches the city
            // label next to it.
            locationIcon.setImageTint(Color.getColor(cityFormat.textColor, 1f));
        }
        
        // Update weather title - only for V1
        if (!isV2Widget(model)) {
            // Only V1 has the combined title view. V2 places location, temperature and date in
            // separate views inside getTodayView.
            updateWeatherTitle(weatherData, model);
        }
        
        // Update weather text
        if (weatherText != null && weatherData.textContent != null && weatherData.textContent.length() > 0) {
            // weatherText is non-null only in V1. Empty or null text leaves the previous content
            // in place, and the layout pass detaches the view instead.
            weatherText.setContent(weatherData.textContent);
        }
    }

    /**
     * Optimized method to update the weather title with the current location and weather information.
     */
    private void updateWeatherTitle(WeatherWidgetModel.WeatherEntry weatherData, WeatherWidgetModel model) {
        // Joins up to three newline-separated parts: the location label, today's date when the
        // entry enables it, and the temperature line. For example "Paris\nMon 3, Jun\n21°C", with
        // no trailing newline after the temperature.
        StringBuilder titleContent = new StringBuilder();
        
        // Add location if available
        if (model.getLocation() != null && model.getLocation().getLabel() != null) {
            titleContent.append(model.getLocation().getLabel());
            titleContent.append('\n');
        }
        
        // Add show current date info if enabled
        if (weatherData.showCurrentDate) {
            // The V1 title reads the date flag from the weather entry, while the V2 today block
            // reads model.isShowCurrentDate().
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d, MMM", Locale.getDefault());
            String currentDate = dateFormat.format(new Date());
            titleContent.append(currentDate);
            titleContent.append('\n');
        }
        
        // Add temperature information if available
        String tempInfo = extractTemperatureInfo(weatherData.titleContent);
        if (!tempInfo.isEmpty()) {
            titleContent.append(tempInfo);
        }
        
        // Set the content
        weatherTitle.setContent(titleContent);
    }

    /**
     * Extracts temperature information from title content.
     */
    private String extractTemperatureInfo(CharSequence titleContent) {
        // Null title content yields an empty string, which callers treat as "no temperature".
        if (titleContent == null) return "";
        
        // Returns the first line containing a degree sign, with whitespace trimmed: "Sunny\n 21°C
        // \nWindy" gives "21°C". Later lines with a degree sign are ignored.
        String[] lines = titleContent.toString().split("\n");
        for (String line : lines) {
            if (line.contains("°")) {
                return line.trim();
            }
        }
        return "";
    }

    /**
     * Helper method to get cached icon path
     */
    private String getCachedIconPath(String iconUrl) {
        // A null or empty URL resolves to null, and callers then skip loading the icon.
        if (iconUrl == null || iconUrl.isEmpty()) {
            return null;
        }
        
        WeatherWidgetModel model = getModel();

        // Se já é um caminho local convertido, apenas verifique se existe
        if (iconUrl.contains("_converted.png")) {
            // This check runs before the SVG and cache branches, so any string containing
            // "_converted.png" is treated as a local file path. It is returned only if that file
            // exists.
            File convertedFile = new File(iconUrl);
            return convertedFile.exists() ? iconUrl : null;
        }
        
        // Arquivos SVG são carregados pelo modelo
        if (iconUrl.toLowerCase().endsWith(".svg")) {
            // SVG icons are resolved through the model's loader, labeled "forecast icon", and its
            // result is returned unchanged, including a null one.
            return model.loadImage(iconUrl, "forecast icon");
        }
        
        // Para URLs HTTP, obter do cache normalmente
        String cachePath = model.getImageCachePath(iconUrl);
        // Other URLs are mapped to a cache key by the model and looked up in the app-wide cache
        // manager. This step only reads the cache and never downloads.
        IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
        File cachedFile = cacheManager.getCachedFileIfExists(cachePath);
        // A path is returned only when the cache has an entry and the file still exists on disk.
        return cachedFile != null && cachedFile.exists() ? cachedFile.getAbsolutePath() : null;
    }

    /**
     * Parses forecast data using the cached weather response
     */
    private List<ForecastDataHelper.ForecastDay> parseForecastData(WeatherWidgetModel.WeatherEntry weatherData, WeatherWidgetModel model) {
        // Always returns a list, never null: either the parsed days or generated ones.
        List<ForecastDataHelper.ForecastDay> forecastDays = new ArrayList<>();
        
        try {
            // The days come from the model's cached JSON response, not from a fresh request. With
            // no cached response, generated days are used.
            String cachedResponse = model.getCachedWeatherResponse();
            if (cachedResponse != null) {
                // The entry's forecastDays sets how many days are requested from the parser.
                forecastDays = ForecastDataHelper.parseForecastFromJson(cachedResponse, weatherData.forecastDays);
            }
            
            // An empty parse result is handled the same way as a missing response.
            if (forecastDays.isEmpty()) {
                // Use default data if parsing fails
                forecastDays = createFallbackForecastData(weatherData.forecastDays);
            }
        } catch (Exception e) {
            // Any exception from reading or parsing is logged and replaced by generated days, so
            // the forecast strip is still filled.
            logError("Error parsing forecast data", e);
            forecastDays = createFallbackForecastData(weatherData.forecastDays);
        }
        
        return forecastDays;
    }

    /**
     * Creates fallback forecast data when parsing fails.
     */
    private List<ForecastDataHelper.ForecastDay> createFallbackForecastData(float daysToForecast) {
        List<ForecastDataHelper.ForecastDay> forecastDays = new ArrayList<>();
        
        // "MMM dd" gives the card date line, and "EEEE" gives the full weekday name that the cards
        // later cut to three letters. Both use the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        
        // Builds days 1 through daysToForecast, starting tomorrow. For example 3 gives tomorrow
        // and the two days after it, and 0 or less gives an empty list.
        for (int i = 1; i <= daysToForecast; i++) {
            // The calendar is reset to the current time before adding i days, so each date is
            // offset from today rather than from the previous day.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.DAY_OF_YEAR, i);
            
            String dateStr = dateFormat.format(calendar.getTime());
            String dayName = dayFormat.format(calendar.getTime());
            
            // Dados fallback genéricos
            int high_c = 22;
            // Every generated day has the same fixed readings and condition, and a null icon URL,
            // so these cards show a temperature but no icon.
            int low_c = 18;
            int high_f = 72;
            int low_f = 64;
            String condition = "Partly Cloudy";
            String iconUrl = null;
            
            ForecastDataHelper.ForecastDay day = new ForecastDataHelper.ForecastDay(dayName, dateStr, high_c, low_c, high_f, low_f, condition, iconUrl);
            forecastDays.add(day);
        }
        
        return forecastDays;
    }

    /**
     * Formats temperature for forecast display based on temperature unit setting.
     */
    private String formatTemperatureForForecast(ForecastDataHelper.ForecastDay day) {
        WeatherWidgetModel model = getModel();
        // The unit setting comes from the model at format time, so every card in one build uses
        // the same unit.
        String tempType = model.getTemperatureType();
        
        // Parse temperature type: "celcius", "fahrenheit", "celciusAndFahrenheit"
        boolean includeCelsius = "celsius".equals(tempType) || "celcius".equals(tempType) || "celciusAndFahrenheit".equals(tempType);
        // Celsius accepts both "celsius" and "celcius". "celciusAndFahrenheit" turns on both
        // units.
        boolean includeFahrenheit = "fahrenheit".equals(tempType) || "celciusAndFahrenheit".equals(tempType);
        
        if (includeCelsius && !includeFahrenheit) {
            return day.high_c + "°C";
        } else if (includeFahrenheit && !includeCelsius) {
            return day.high_f + "°F";
        } else if (includeCelsius && includeFahrenheit) {
            // With both units the output is, for example, "22°C (72°F)". Only the day's high is
            // shown in any mode, and an unknown or null setting falls back to Celsius.
            return day.high_c + "°C" + " (" + day.high_f + "°F)";
        } else {
            // Default to Celsius if no valid setting
            return day.high_c + "°C";
        }
    }

    /**
     * Updates layout based on widget configuration using cache to avoid unnecessary recreations.
     * This method analyzes the current data and decides whether to keep, add, or remove views.
     */
    private void updateLayoutForConfiguration(WeatherWidgetModel.WeatherEntry weatherData, WeatherWidgetModel model) {
        // Prevent NPE if parameters are null
        if (weatherData == null || model == null) return;
        
        // Fast check: do we have current conditions?
        boolean hasCurrentConditions = weatherData.textContent != null && weatherData.textContent.length() > 0;
        
        // Add/remove weatherText based on resource availability
        if (hasCurrentConditions) {
            // The getParent check keeps an already attached weatherText from being added a second
            // time.
            if (weatherText != null && weatherText.getParent() == null) {
                weatherView.addView(weatherText);
            }
        } else {
            // Detaching when there is no text hides the block instead of showing stale content,
            // since updateWeatherContent does not clear it.
            if (weatherText != null && weatherText.getParent() != null) {
                weatherView.removeView(weatherText);
            }
        }
        
        // For V2 widgets: check if anything changed in the configuration
        if (isV2Widget(model)) {
            // Check if forecast configuration changed
            boolean needsRecreation = (currentShowForecast != weatherData.showForecast ||
                                     currentShowCurrentDate != weatherData.showCurrentDate ||
                                     currentForecastDays != weatherData.forecastDays);
            
            // The cached values are replaced only when one of them differs from the entry.
            if (needsRecreation) {
                // Update cache
                currentShowForecast = weatherData.showForecast;
                currentShowCurrentDate = weatherData.showCurrentDate;
                currentForecastDays = weatherData.forecastDays;
            }
        } else {
            // V1: only currentShowCurrentDate affects layout
            boolean showCurrentDateChanged = (currentShowCurrentDate != weatherData.showCurrentDate);
            
            // In V1 only the date flag is recorded. The forecast icons are then cleared on every
            // pass, because V1 builds no forecast cards.
            if (showCurrentDateChanged) {
                // Update cache when there are real changes
                currentShowCurrentDate = weatherData.showCurrentDate;
            }
            
            // Clear forecast icons for V1 widget since it doesn't use forecast
            clearForecastIcons();
        }
    }

    /**
     * Cleanup forecast icons
     */
    private void clearForecastIcons() {
        // Null entries are skipped. The list is emptied afterwards, so a second call destroys
        // nothing twice.
        for (IFileImageView iconView : forecastIcons) {
            if (iconView != null) {
                iconView.destroy();
            }
        }
        forecastIcons.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // The base class is torn down first, then this widget's own icons are destroyed and its
        // references cleared.
        super.destroy();
        
        // Clear forecast icons
        clearForecastIcons();
        
        // Destroy main icons
        if (todayConditionImage != null) {
            todayConditionImage.destroy();
            todayConditionImage = null;
        }
        if (locationIcon != null) {
            locationIcon.destroy();
            locationIcon = null;
        }
        // With weatherText null again, a later updateItemView would build the tree from scratch.
        weatherText = null;
        weatherTitle = null;
        weatherView = null;
        
        // Reset cache
        currentShowForecast = false;
        currentShowCurrentDate = false;
        currentForecastDays = 0;
    }

    /**
     * Cleans up existing views before changing size to avoid overlapping
     */
    private void cleanupExistingViews() {
        // A null presenter is tolerated: the references are still reset and the forecast icons
        // destroyed.
        IContainerView presenterView = getPresenterView();
        if (presenterView != null) {
            // Removing all children clears both V1 and V2 trees. The condition and location icons
            // are only dereferenced below, while the forecast icons are also destroyed.
            presenterView.removeAllViews();
        }
        
        // Reset references
        weatherView = null;
        weatherText = null;
        weatherTitle = null;
        locationIcon = null;
        todayConditionImage = null;
        
        // Clear forecast icons
        clearForecastIcons();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSafeMessage(String text) {
        // Replace URLs in the message with a generic label
        return super.getSafeMessage(text.replaceAll(".?http://.* ", "weather "));
    }

    @Override
    public long getAutoDuration() {
        WeatherWidgetModel model = getModel();
        if (model != null && model.isShowForecast()) {
            // If forecast is enabled, use default duration
            return super.getAutoDuration();
        }
        return super.getAutoDuration();
    }
}
