package top.drarivan.carbonoffice.engine
